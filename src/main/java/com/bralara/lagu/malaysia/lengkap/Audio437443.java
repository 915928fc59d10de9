/*
 * An Android screen that lists a playlist of audio tracks in a RecyclerView over a bar of player
 * controls (play, pause, previous, next, shuffle, repeat, seek bar, times and title). Playback
 * runs in a bound AudioService, and downloads run in a bound AudioCacheService. Loading, expanding
 * and saving the playlist are requested from Audio437443_PlaylistManager with intents. Replies
 * come back as local broadcasts to PlaylistManagerReceiver, and player state arrives through
 * AudioServiceReceiver. onStart binds both services and registers the receivers; onStop saves,
 * unbinds and unregisters them. The playlist, audioService and cacheService fields are the state
 * all paths share. Shuffle and repeat modes live in SharedPreferences and are reapplied to every
 * list that arrives.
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
import android.content.res.Resources;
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
 * Implements the control-bar click listener and the adapter's row-click and row-context-menu
 * callbacks. Every row action ends in playTrack, a permission flow, a share intent, a track-info
 * dialog or a cache-service call.
 */
public class Audio437443 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	static private boolean enabled = true;
	private int toolbarColor;

	/**
	 * One checker is shared by all instances; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Builds the analytics event name from the type string: "Audio" lowercased plus "_event" gives
	 * "audio_event".
	 */
	private static String analyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio437443_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from the activity_000_classes string-array resource, so changing the
	 * parent list means editing that resource, not code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// class names from the activity_000_classes resource array
		Resources res = getResources();
		String[] array = res.getStringArray(R.array.activity_000_classes);
		return array;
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
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, so the result depends on its state as well as on
		// this activity.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Handles the playlist manager's replies. onStart registers it with LocalBroadcastManager for
	 * exactly the five actions compared here, and onStop unregisters it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusStr;
			PlaylistStatus status;

			if ("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				final boolean reloadPlayer;

				// reloadPlayer is false when there is no service, or when the service holds a
				// different non-null playlist. That way a list the player is busy with for another
				// screen is not replaced. It is true when the service's list is null or is the
				// same playlist.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null)
								&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					reloadPlayer = false;
				} else {
					reloadPlayer = true;
				}

				// save play modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The getRepeatMode and getShuffleMode calls just above read the modes from
				// preferences (the current list is only the fallback). They are copied onto the
				// incoming list so a reload never resets the user's shuffle or repeat choice. The
				// manager hands the list over through a static slot; a null slot leaves the screen
				// unchanged.
				final Playlist tempList = Audio437443_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;

					// set modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing first lets the service's current index and playback state move onto
					// the new list before the adapter draws it. Otherwise the playing row would
					// not be highlighted.
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED path writes the list back. The expand request already asks
					// the manager to save after expanding.
					savePlaylist();

					// The service is repointed at the new list and its startIndex is reset to 0
					// only when it had no list or the same one, so it never plays a stale
					// instance.
					if (reloadPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After the UI is refreshed, the blinking time display is restarted if the
					// player is paused on this list. The paused state is not otherwise
					// re-announced after a reload.
					refreshPlayerUi();
					if ((audioService != null) && (isPlayingCurrentPlaylist())) {
						final AudioService.PlaybackState pbs = audioService
								.getPlaybackState();
						if (pbs == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list qualified (missing or too old for maxAge), so the list is rebuilt
				// from the resource arrays through the manager.
				expandPlaylist();
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as PLAYLIST_LOADED but without a save, followed by stopping the
				// refresh spinner that expandPlaylist started. The spinner is stopped even when
				// the manager's slot is empty.
				boolean reloadPlayer;

				// get status
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null)
								&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					reloadPlayer = false;
				} else {
					reloadPlayer = true;
				}

				// save play modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist tempList = Audio437443_PlaylistManager
						.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;

					// set modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (reloadPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// NOP
			} else if ("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra must be the exact name of a PlaylistStatus constant, because
				// valueOf throws IllegalArgumentException for any other text. A missing extra is
				// skipped.
				statusStr = intent
						.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_LOADING: {
						break;
					}
					case ERROR_SAVING: {
						break;
					}
					case ERROR_EXPANDING: {
						// Only an expansion failure has visible UI to undo: the refresh spinner
						// started by expandPlaylist.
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
	 * Mirrors the player's broadcasts into the control bar. onStart registers it for these five
	 * actions.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped unless the service is playing this screen's playlist. This
			// keeps another screen's playback from changing this control bar.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			// The state extra must name a PlaybackState constant; valueOf throws on any other
			// string, including a missing extra.
			if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
				intent.getIntExtra(
						"com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateStr);
				switch (state) {
				// Preparing shows the pause button and resets the seek bar and time to zero before
				// the duration is known. It also stops any blinking left over from a pause.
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
				case Stopped: {
					// onStop clears the seekBar field, so a Stopped broadcast after a restart
					// looks the view up again before resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// After a stop the title is cleared unless it already shows the "no track"
					// message. For example, "Song A" becomes "" while "no track" stays.
					if ((statusText != null)
							&& !statusText.equals(Audio437443.this
									.getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				}
				// While paused, the blink timer toggles the current-time label. Playing, Preparing
				// and Stopped all call stopBlink to end it.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}
				default: {
					break;
				}
				}

				// Rows show per-track state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value drives both the seek bar and the formatted current-time
				// label, so the two stay in step.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra(
							"com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					final String str = TimeFormatter.format(seekPos);
					setCurrentTime(str);
				}
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the "no track" message. When the player is stopped,
				// non-empty text is blanked unless the title currently reads "no track", which
				// matches how the Stopped case clears the title.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null)
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null)
								&& !statusText.equals(Audio437443.this
										.getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
				// NOP
			} else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
				// Player errors are shown in the title line instead of a dialog; a broadcast
				// without a message changes nothing.
				String msg = intent
						.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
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
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the player's current state. It returns Boolean.TRUE when any record changed, and
	 * onPostExecute then redraws the list. onStop cancels it.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Object, Object> {
		Audio437443 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// With no playlist or no bound cache service there is nothing to check, and FALSE
			// means no redraw.
			Playlist list = activity.playlist;
			if ((list == null) || (activity.cacheService == null)) {
				return Boolean.FALSE;
			}

			boolean changed = false;
			// Both preference flags are read once per run, so a change made while the task runs
			// takes effect on the next run.
			boolean cacheEnabled = CachePreferences.isCacheEnabled();
			boolean cacheQueued = CachePreferences.isAutoDownloadEnabled();
			AudioItem current = null;
			boolean playing = false;

			// With a bound player, this branch also clears stale playing marks and marks the
			// current item. Without one, only the file checks in the else branch run.
			if (activity.audioService != null) {
				playing = activity.playlist.isSamePlaylist(activity.audioService
						.getPlaylist());

				// The current item is compared only when the player holds this list. Otherwise
				// AudioItem.empty() is what isSameAs compares against.
				current = playing ? activity.audioService.getCurrentItem()
						: AudioItem.empty();

				int size = activity.playlist.size();
				int i = 0;

				// Checking isCancelled on each pass lets onStop end a long scan between items.
				while ((i < size) && !isCancelled()) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;
						boolean isCurrent = item.isSameAs(current);

						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(key);

							// A record flagged as downloaded keeps the flag only if caching is
							// enabled and its file is still present. With caching disabled, exists
							// stays false, so every downloaded flag is cleared.
							if (cacheItem.downloaded) {
								boolean exists = false;

								if (cacheEnabled) {
									if ((activity.cacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)) {
										String realPath = activity.cacheService
												.getCachePath(cacheItem.fileName);
										File file = new File(realPath);

										if (file.exists()) { // file exists in cache
											exists = true;
										}
									}
								}

								if (!exists) {
									activity.cacheService.setItemFlag(key,
											false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// This case covers a DOWNLOADED state without the flag. If the
								// file exists the flag is set, otherwise the state goes back to
								// NONE. Both outcomes count as a change.
								boolean exists = false;
								if (cacheEnabled) {
									// file downloaded, but is it still there?
									if ((activity.cacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)) {
										String temp = activity.cacheService
												.getCachePath(cacheItem.fileName);
										File file = new File(temp);

										if (file.exists()) { // file exists in cache
											exists = true;
										}
									}
								}

								if (exists) {
									activity.cacheService.setItemFlag(key,
											true);
								} else {
									// download removed, reset state
									activity.cacheService.setItemStatus(key,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// The state is taken from the record fetched before the updates above,
							// so the decisions below use the state as it was at the start of this
							// item.
							final CacheItem.CacheState status = cacheItem.state;

							// download queued items if local caching is allowed
							if (cacheQueued
									&& (status == CacheItem.CacheState.QUEUED)) {
								// Only cacheable, non-live items from the QUEUED state are
								// downloaded, and only when auto-download is on.
								if (item.isCacheable()
										&& !item.type.isLiveStream()) { // only download non-live items
									activity.cacheService
											.download(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING)
									|| (status == CacheItem.CacheState.STREAMING)) {
								// not the current item in the current playlist
								if (!playing || !isCurrent) {
									// A PLAYING or STREAMING mark on any row that is not the
									// player's current item is turned into STOPPED. This clears
									// marks left from earlier playback.
									activity.cacheService.setItemStatus(key,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// mark the current item with the player's state
						if (playing && isCurrent) {
							// The current item is marked STREAMING when the player streams,
							// PLAYING when it plays from a file and PAUSED when paused. In any
							// other player state it is left untouched.
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								}

								activity.cacheService.setItemStatus(key,
										newState);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(key,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}

					i++;
				}
			} else { // service is not running
				// Without a player, the same two file checks run, with no queued downloads and no
				// playing marks.
				int size = activity.playlist.size();
				int i = 0;

				while ((i < size) && !isCancelled()) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;
						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(key);

							if (cacheItem.downloaded) {
								boolean exists = false;
								if (cacheEnabled) {
									if ((activity.cacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)) {
										String realPath = activity.cacheService
												.getCachePath(cacheItem.fileName);
										File file = new File(realPath);
										if (file.exists()) { // item is still cached
											exists = true;
										}
									}
								}

								if (!exists) { // no longer cached
									activity.cacheService.setItemFlag(key,
											false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = false;
								if (cacheEnabled) {
									if ((activity.cacheService != null)
											&& (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)) {
										String temp = activity.cacheService
												.getCachePath(cacheItem.fileName);
										File file = new File(temp);
										if (file.exists()) { // still there
											exists = true;
										}
									}
								}

								if (exists) { // item is still cached
									activity.cacheService.setItemFlag(key, true);
								} else {
									// download removed, reset state
									activity.cacheService.setItemStatus(key,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}

					i++;
				}
			}

			// The result is boxed for AsyncTask's Object signature and unboxed in onPostExecute.
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is unboxed before the cancel check, so doInBackground has to return a
			// non-null Boolean.
			boolean changed = ((Boolean) result).booleanValue();
			if (isCancelled()) {
				return;
			}

			// A redraw happens only when a record changed, which spares a full-list refresh on
			// every sync.
			if (changed && (activity.recycler != null)) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds share text for one item as "title (artist, album, year)" with any missing parts left
	 * out, then adds the URI for shareable items and wraps the result in the listening_to string.
	 * Example: title "Song", album "Live", no artist or year gives "Song (Live)".
	 */
	private String describeItem(AudioItem item) {
		String desc = "";

		// A null item, or one with neither title nor URI, leaves desc empty, which is still
		// formatted into listening_to.
		if (item != null) {
			String nameStr = item.title;
			if (nameStr != null && nameStr.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title gets no "()".
				if (hasArtist || hasAlbum || hasYear) {
					nameStr += " (";
					if (hasArtist) {
						nameStr += artist;
						if (hasAlbum) {
							nameStr += ", " + album;
						}
						if (hasYear) {
							nameStr += ", " + year;
						}
					} else if (hasAlbum) {
						nameStr += album;
						if (hasYear) {
							nameStr += ", " + year;
						}
					} else {
						if (hasYear) {
							nameStr += year;
						}
					}
					nameStr += ")";
				}

				// The URI follows a space only when there is text before it; an item without a
				// title takes the else branch and gets just its URI.
				if (item.isShareable()) {
					if (nameStr.length() > 0) {
						nameStr = nameStr + " ";
					}
					nameStr = nameStr + item.uri;
				}

				desc = nameStr;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					desc = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * Runs when the player service binds, in onStart or playTrack. It stores the service, redraws
	 * the controls and reconciles the playlists. Pending auto-play requests are handled here
	 * because playTrack needs the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service. get() may return null, so every later
			// use of audioService is null-checked.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				final AudioService.PlaybackState pbs = audioService.getPlaybackState();
				if (pbs == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// if the playlist is currently being managed by the audio service,
			// retrieve it
			if (playlist != null && audioService != null) {
				Playlist newList = audioService.getPlaylist();

				// A service with no list, or an empty one, takes this screen's list with auto-play
				// off. A service already on the same playlist is adopted as is: its instance
				// replaces the local one and goes to the adapter, so the current index and state
				// match the player. A different non-empty list is left alone.
				if (newList == null || newList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(newList)) {
					playlist = newList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recycler
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newList);
					}
				}

				// autoPlayTrack comes from the launch intent and is used once, then reset to -1.
				// It takes priority over resumeOnLoad, which plays from track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumeOnLoad = false;
				} else if (resumeOnLoad) {
					playTrack(0);
					resumeOnLoad = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binds in onStart. The service gets its shared data file name,
	 * and mergeAndDelete is called with this activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio437443_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The pending cache target is dropped on disconnect, so nothing is left waiting on a
			// service that is gone.
			cacheBound = false;
			pendingCacheTarget = null;
		}
	};

	/**
	 * Saves the track-info dialog state, the pending info request, the refresh flags and the title
	 * text. onCreate reads them back from savedInstanceState, not onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing, so onPrepareDialog can
		// scroll back to it after recreation.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// refreshAnimating is saved as "StartProgressWhenActionReady" because the refresh menu
		// item may not exist yet when the activity is rebuilt. onCreateOptionsMenu restarts the
		// spinner from it.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Ticks the submenu entries that match the stored modes each time the menu opens. SEQUENTIAL
	 * maps to "off" and any other shuffle mode to "on"; an unknown repeat mode falls to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the entry of the current shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		// check the entry of the current repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
				case ONE_TRACK: {
					id = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					id = R.id.repeat_mode_all;
					break;
				}
				case OFF:
				default: {
					id = R.id.repeat_mode_off;
					break;
				}
				}

				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private static final String PREFS_FILE = "com.bralara.lagu.malaysia.lengkap.AudioActivity";

	/**
	 * Each entry's item id is the row position and its group id is the action: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same numbers.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu, so the handlers can index the playlist without bounds
		// checks.
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;

		AudioItem current = playlist.getItem(position);

		if (current != null) {
			menu.setHeaderTitle(current.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio, the same rule setRingtone
		// checks again.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION_ID = 50;

	/**
	 * The action type (1 to 3) and the row are kept while permission dialogs and system screens
	 * are open. The value -1 in both means nothing is pending, and each exit path resets them to
	 * -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Explains the need in a dialog; OK opens the system screen that lets this package modify
	 * system settings. The answer comes back through onActivityResult, and cancel or dismiss drops
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int button) {
								  switch (button) {
								  case DialogInterface.BUTTON_POSITIVE: {
									  Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									  in.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
									  startActivityForResult(in, REQUEST_WRITE_SETTINGS_PERMISSION_ID);
									  break;
								  }
								  case DialogInterface.BUTTON_NEGATIVE:
								  default: {
									  // cancel
									  pendingRequestType = -1;
									  pendingTrackIndex = -1;
									  break;
								  }
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener() {
							  @Override
							  public void onCancel(DialogInterface dialog) {
								  // cancel
								  pendingRequestType = -1;
								  pendingTrackIndex = -1;
							  }
						  });
	}

	/**
	 * From API 23 changing ringtones needs the special write-settings grant, which can only be
	 * checked at run time. Earlier versions are treated as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(Audio437443.this);
		} else {
			return true;
		}
	}

	/**
	 * On return from the settings screen, the grant is checked again. If granted and a request is
	 * pending, the flow continues to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION_ID: {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The second permission step: the storage permission. The action type is also the permission
	 * request code, so onRequestPermissionsResult cases 1 to 3 map back to ringtone, notification
	 * and alarm. If the permission is already held, the sound is set at once.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When Android advises a rationale, the request is sent only after the user confirms.
			// A denial clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio437443.this,
															  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
															  pendingRequestType);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							// cancel
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
								  listener, cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this,
											  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											  type);
			return;
		}

		// Reached only with the permission granted; types outside 1 to 3 do nothing. The pending
		// state is cleared afterwards because nothing is waiting any more.
		switch (type) {
		case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The request code is the action type set in requestStoragePermission, and the row comes from
	 * pendingTrackIndex. A denied or cancelled request (empty grantResults) sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			// not one of ours, pass to super
			super.onRequestPermissionsResult(requestCode, permissions,
											 grantResults);
			break;
		}
		}

		// The pending state is cleared after every result, including codes passed to super.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Decodes the item id as the row position and the group as the action. -1 marks an item not
	 * created by these menus and goes to super. Groups 1 to 4 and 6 come from
	 * onCreateItemContextMenu; 11 to 19 are cache and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		switch (group) {
		// Only records the item and opens the progress dialog. onPrepareDialog starts the actual
		// fetch, which lets the request be rebuilt after recreation from the saved pendingItem.
		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(GET_FILE_INFO_DIALOG_ID);
				}
			}
			break;
		}
		// If write-settings is already allowed the flow starts at the storage step; otherwise it
		// starts at the settings screen. Groups 2 and 3 follow the same path.
		case 1: {
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		}
		case 2: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		}
		case 3: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		}
		// Shares a described item as plain text. A missing playlist or item gives a toast instead,
		// and an empty description falls back to the app-name message.
		case 4: {
			if (shareEnabled) {
				int msgId = 0;
				Intent share = null;

				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null) {
						String str = describeItem(current);
						if (str.length() == 0) {
							str = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
						}

						share = new Intent(android.content.Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(android.content.Intent.EXTRA_TEXT, str);
					} else {
						msgId = R.string.error_could_not_get_selected_item;
					}
				} else {
					msgId = R.string.error_no_playlist;
				}

				if (msgId != 0) {
					Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}
			}
			break;
		}
		default: {
			boolean sendEvent = false;

			switch (group) {
			// Group 11 downloads an item and plays it when buffering ends. A PLAY intent for the
			// service is wrapped in a PendingIntent that the cache service fires afterwards. Live
			// streams and non-cacheable items are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// Android returns an existing PendingIntent for an equal intent with the
						// same code, which would mix up separate downloads.
						int bufferId = IdGenerator.next();

						Playlist tempList = playlist;

						String metaTitle = audioItem.title;

						Intent service = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, Audio437443.this, AudioService.class);
						service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
						service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

						if (tempList != null) {
							service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", tempList.id);
						}

						service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437443_PlaylistManager.getActionPrefix());

						if (metaTitle != null && !metaTitle.isEmpty()) {
							service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", metaTitle);
						}

						// A pending load intent for the saved playlist JSON travels with the play
						// request, so the service can load the list when it is started without
						// this screen.
						Intent load = Audio437443_PlaylistManager.createLoadIntent(Audio437443.this, "Audio437443_playlist.json");

						service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio437443.this, IdGenerator.next(), load, 0));

						int flags = 0;
						PendingIntent bufferFinishedIntent = PendingIntent.getService(Audio437443.this, bufferId, service, flags);

						if (bufferFinishedIntent != null) {
							// When the cache service is bound it is called directly. Otherwise a
							// DOWNLOAD intent with the same URI, autoplay flag and pending intent
							// starts it.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true,
															 bufferFinishedIntent);
							} else {
								Intent download = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);

								download.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", bufferFinishedIntent);
								startService(download);
							}
							sendEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Group 12 downloads without auto-play, through the bound service or a DOWNLOAD
			// intent. Group 13 can cancel only through a bound service.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent service = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService.class);
							service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
							service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
							startService(service);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			// Groups 14 and 15 both play the row.
			case 14:
			case 15: {
				playTrack(position);
				sendEvent = true;
				break;
			}
			// Groups 16 and 17 pause or stop, and only when the row is the current item of the
			// list the player holds. Other rows are ignored.
			case 16: {
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSamePlaylist(audioService
								.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent service = new Intent(audioService.getPauseAction(), null, Audio437443.this, audioService.getClass());
					startService(service);
				}
				break;
			}
			case 17: {
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSamePlaylist(audioService
								.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent service = new Intent(audioService.getStopAction(), null, Audio437443.this, audioService.getClass());
					startService(service);
				}
				break;
			}
			// Group 18 rewinds a track's progress. For the playing row the player also seeks to 0.
			// Other rows reset only the cache record, which needs a bound cache service. Rows are
			// redrawn only if something was reset.
			case 18: {
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Group 19 deletes the cached file through the bound service, or through a DELETE
			// intent when unbound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent service = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
							startService(service);
						}
					}
				}
				break;
			}
			// Unknown groups go to super and return its answer, so the analytics step after the
			// switch is skipped for them.
			default: {
				return super.onContextItemSelected(item);
			}
			}

			if (sendEvent) {
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}
		}

		// Every handled action reports true, even when its guard conditions stopped it from doing
		// anything.
		return true;
	}

	/**
	 * The progress dialog shown while track info is fetched. AMC_TRACK_INFO_DIALOG_ID (2) is the
	 * dialog that shows the result.
	 */
	private static final int GET_FILE_INFO_DIALOG_ID = 3;

	/**
	 * The stream URI recorded by the metadata listener. It is volatile, so a value written off the
	 * UI thread is visible to onPrepareDialog.
	 */
	volatile String lastBadHtml;

	/**
	 * True for a non-null URI that differs from the recorded one. Example: with lastBadHtml "u1",
	 * "u2" is new, "u1" is not, and null never is.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * The item whose info is being fetched. It is set by context group 6, read in onPrepareDialog
	 * and saved across recreation.
	 */
	AudioItem pendingItem;

	/**
	 * These fields hold the track-info dialog's contents and open state. onSaveInstanceState
	 * writes them and onCreate restores them, so the dialog reopens with the same text and scroll.
	 */
	boolean showingTrackInfo = false;
	private View trackInfoView;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	int trackInfoScrollY;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables touch views
	 * on that thread.
	 */
	final private Handler handler = new Handler();

	/**
	 * Called with the fetched metadata. It clears the running task and pending item, then on the
	 * UI thread closes the progress dialog, fills the dialog fields and shows the info dialog.
	 * Artist, album and year are left empty on this path, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_FILE_INFO_DIALOG_ID);

					String shoutcastStr = "";
					// Listener statistics are built only for real metadata: not null and not the
					// TrackMetadata.empty() instance. Example: a title "News" with stream song
					// "Live" shows "News", two line breaks, then "Live".
					if (info != null && info != TrackMetadata.empty()) {
						final String NL = System.getProperty("line.separator");

						// main title
						String shoutcastTitle = info.getSongTitle();
						if (shoutcastTitle.length() > 0) {
							trackTitle = item.title + NL + NL + shoutcastTitle;
						} else {
							trackTitle = item.title;
						}

						shoutcastStr = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastStr += NL;
						shoutcastStr += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastStr += NL;
						shoutcastStr += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastStr += NL;
						shoutcastStr += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastStr += NL;
						shoutcastStr += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}

					trackShoutcast = shoutcastStr;

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(AMC_TRACK_INFO_DIALOG_ID);

					isNewHtml(item.uri);
				}
			});
		}
	}

	final private static int AMC_TRACK_INFO_DIALOG_ID = 2;
	TrackInfoTask infoTask;

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. The inflated
	 * track-info view is kept in trackInfoView so onPrepareDialog can fill it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case AMC_TRACK_INFO_DIALOG_ID: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is inflated without a parent because the AlertDialog attaches it through
			// setView.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return (new AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					}).create();
		}
		// Cancelling the progress dialog cancels the running fetch and forgets the pending item.
		// removeDialog makes the next request build a new dialog.
		case GET_FILE_INFO_DIALOG_ID: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;

						pendingItem = null;
						removeDialog(GET_FILE_INFO_DIALOG_ID);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the stored fields into the view. For
	 * the progress dialog it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case AMC_TRACK_INFO_DIALOG_ID: {
			// Each section below (artist, album, year, stream stats, description) shows its
			// heading, divider and text only when the text is non-empty, and hides all three
			// otherwise.
			if ((showingTrackInfo)
					&& (trackInfoView != null)) {
				View headingView;
				View lineView;
				TextView textView;

				// An empty or missing title shows the "track has no title" text instead of a blank
				// line.
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText = getString(R.string.track_has_no_title);
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						titleText = trackTitle;
					}

					titleView.setText(titleText);
				}

				// artist
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// shoutcast
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if ((trackDescription != null)
						&& (trackDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once would be clamped to the old height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
														trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case GET_FILE_INFO_DIALOG_ID: {
			// The fetch depends on the item's kind. Live streams use MetadataFetchTask, bundled
			// assets use AssetInfoTask, and other URIs use StreamInfoTask. Each running task is
			// stored in infoTask so cancel and onDestroy can stop it.
			final AudioItem curItem = this.pendingItem;
			if (curItem != null) {
				if (curItem.type.isLiveStream()) {
					// A stream whose URI matches lastBadHtml is not fetched again; the dialog
					// opens straight away with empty metadata.
					if (isNewHtml(curItem.uri)) {
						this.pendingItem = curItem;
						// The listener also records a failing stream in lastBadHtml.
						MetadataFetchTask.ResultListener resultListener = new Audio437443_MetadataListener(this, curItem);
						MetadataFetchTask fetchTask = new MetadataFetchTask(resultListener);
						infoTask = fetchTask;
						fetchTask.execute(curItem.uri);
					} else {
						showTrackInfo(curItem, TrackMetadata.empty());
					}
				} else {
					this.pendingItem = curItem;
					// The dialog shows the track's tags when they are read.
					TrackInfoCallback resultListener = new Audio437443_TrackInfoListener(this, curItem);

					if (curItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(resultListener);
						infoTask = assetTask;

						try {
							String uri = curItem.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
							// leaves the URI unchanged.
							String path = playlist != null ? playlist.folder : null;
							if ((path != null) && !"".equals(path)) {
								uri = path + "/" + uri;
							}

							// openFd throws IOException for a missing asset (or, for example, a
							// compressed one). The catch clears the task and pending item, closes
							// the progress dialog and shows the offline "no info" toast.
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GET_FILE_INFO_DIALOG_ID);
										String msg = getString(R.string.no_info_found_offline);
										Toast.makeText(Audio437443.this, msg, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(resultListener);
						infoTask = streamTask;
						streamTask.execute(curItem.uri);
					}
				}
			} else {
				// A null pendingItem, for example after recreation without one, closes the dialog
				// with a "no info" toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_FILE_INFO_DIALOG_ID);
							String msg = getString(R.string.no_info_found);
							Toast.makeText(Audio437443.this, msg, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * True when the resource track types say the list needs expanding by the manager. It controls
	 * the refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next playlist delivery plays track 0 if the player is stopped or paused on
	 * another list. It is cleared once acted on.
	 */
	private boolean resumeOnLoad;
	private boolean resuming;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	private boolean refreshAnimating;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefresh;

	/**
	 * The list this screen shows. It is replaced by manager broadcasts, built directly in
	 * onCreate, or swapped for the service's instance when the service already holds the same
	 * playlist.
	 */
	private Playlist playlist;

	private CacheServiceHolder pendingCacheTarget;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * 0xffffffff marks "not resolved"; onCreate replaces it with AppNameResolver.resolveId(this),
	 * and the value is later passed to AppNameResolver.getAppName.
	 */
	int defaultColor = 0xffffffff;

	/**
	 * The last text set on the title line. It is saved across recreation and compared with the "no
	 * track" string to decide when titles may be replaced.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both colors are overwritten by applyToolbarColors during onCreate, before any indicator is
	 * drawn.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound follows the player connection. serviceStarting marks a bind already under way
	 * so onStart does not bind twice, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private boolean cacheBound;
	/**
	 * Set only while bound. onStop sets it to null, and then the cache actions fall back to
	 * sending intents.
	 */
	private AudioCacheService cacheService;

	/**
	 * Flags that decide which context and options menu entries are offered.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private AudioService audioService;

	private boolean blinkVisible = false;

	/**
	 * Holds the display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * A row to play once the player is bound; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each tick flips the current-time label between visible and invisible, which gives the paused
	 * look. stopBlink stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Setup order matters. The control stub is inflated before the buttons are looked up, and the
	 * recycler and its layout manager exist before any list is shown. Saved state is restored
	 * before the load path is chosen, because that state changes how fresh a saved list must be.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio437443_activity_title);

		// The control bar lives in a ViewStub and is inflated here. If inflation gives no view,
		// the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);

			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Both buttons are cached in fields and looked up lazily, so updatePlayPauseButtons can
		// also find them if they are missing here.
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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resolved only while still at the 0xffffffff marker, so a value set before onCreate is
		// kept.
		if (defaultColor == 0xffffffff) {
			defaultColor = AppNameResolver.resolveId(this);
		}

		boolean networkAlert = false;
		// networkAlert is true when the info dialog was open or a fetch was pending. In that case
		// a saved list of any age is requested with maxAge 0 instead of 86400000 ms (24 hours).
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			networkAlert = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingItem != null) {
				networkAlert = true;
			}

			trackTitle = savedInstanceState.getString(
					"TrackInfoTitle");

			trackAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			// The restored title is pushed to the view at once, so the control bar does not flash
			// empty before the player reports.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play row is read only on a fresh start, so a rotation does not play the track
		// again.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumeOnLoad = false;

		// If the manager is already loading or expanding, its broadcast will deliver the list, so
		// nothing new is requested. Otherwise an expandable list is loaded from the saved file,
		// and a plain list is built at once from the resource arrays.
		if (!Audio437443_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio437443_track_types,
					R.array.Audio437443_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				long age = showingTrackInfo || networkAlert ? 0
						: 86400000;
				loadPlaylist(age);
			} else {
				// A non-expandable list is built locally with the stored modes and this class's
				// name as its id; the same fields are set in expandPlaylist. The id lets
				// isSamePlaylist match it against the service's list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.storageKey = "Audio437443/playlist_862328_245788_437443";

				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio437443_track_files, R.array.Audio437443_track_titles,
															R.array.Audio437443_track_descriptions, R.array.Audio437443_track_types);
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.playlistId = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the expandable flags are recomputed only on a fresh
			// start; after recreation the saved values are kept.
			if (savedInstanceState == null) {
				boolean hasRemote = Playlist.isExpandable(this,
						R.array.Audio437443_track_types,
						R.array.Audio437443_track_files);
				playlistExpandable = hasRemote;
				needRefresh = hasRemote;
			}

			// A running expansion gets the spinner back; if the menu does not exist yet,
			// startRefreshAnimation only records the request.
			if (Audio437443_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so theme colors are used until onToolbarSwatchReady
		// supplies one.
		applyToolbarColors(-1);
	}

	/**
	 * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
	 * exists only when needRefresh. A spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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

		// refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can expand and
		// collapse its action view.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
	 * row saved by savePlaylistState and applies any pending auto-play.
	 */
	private void refreshList() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				PlaylistAdapter adapter;

				adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio437443);
				recycler.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstPos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstPos);
				}
			}

			// Auto-play never interrupts other playback: it plays only when the player is stopped,
			// or paused on a different list. Example: paused on this same list with autoPlayTrack
			// 2 does nothing except clear autoPlayTrack.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playlistsMatch = playlist.isSamePlaylist(audioService
							.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistsMatch)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				} else {
					// Without a pending row or resume request it returns early, leaving
					// resumeOnLoad untouched.
					if (!resumeOnLoad) {
						return;
					}

					boolean playlistsMatch = playlist.isSamePlaylist(audioService
							.getPlaylist());

					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistsMatch)) {
						playTrack(0);
					}
				}
				resumeOnLoad = false;
			}
		}
	}

	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * A named preferences file for the play modes, separate from the activity-private
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return (this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE));
	}

	/**
	 * Reads the repeat mode from preferences, defaulting to OFF. Because of that default the
	 * playlist and service fallbacks run only if getPrefs returns null. A stored name that is not
	 * a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			String str = prefs.getString(REPEAT_MODE_KEY,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(str);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode with default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			String str = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(str);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), the playback state and the
	 * current index. commit writes at once, which suits onPause.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", pos);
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
	 * True only when both the service and the list exist and the service holds the same playlist.
	 * Most UI updates use this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = (audioService != null)
				&& (playlist != null) && playlist.isSamePlaylist(
				audioService.getPlaylist());

		return isCurrent;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * With no menu item yet, it sets refreshAnimating so onCreateOptionsMenu starts the spinner
	 * later. Otherwise it expands the item's action view and leaves the flag false.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = refreshItem == null;

		if (!refreshAnimating) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Both buttons use the same listener, which decides by the button id it is passed. Back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	// hands the playlist kept by the audio service over to the new list
	private void syncServicePlaylist(Playlist newList) {
		// Moves the player onto newList and keeps its place. If the service holds a different
		// playlist, it returns without touching the service. Otherwise the current index is
		// carried over and, when the index does not point at the playing item, found in newList by
		// item and then by URI. Example: service index -1 while playing URI U, with U at position
		// 2 in newList, gives current index 2.
		if ((audioService != null) && (newList != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newList)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a list, even when the
				// lists were equal and the index step was skipped.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Requests a fresh build from the resource arrays. The manager's slot is seeded with an empty
	 * list carrying the same key, modes and id, then EXPAND is sent with the array ids and the
	 * JSON file to save. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent;
		Playlist.PlaylistExpander expander;

		intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437443_PlaylistManager.class);

		expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio437443/playlist_862328_245788_437443";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio437443_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437443_track_files);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437443_track_titles);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437443_track_descriptions);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437443_track_types);

		final String PLAYLIST_FILENAME = "Audio437443_playlist.json";
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON only if it is no older than maxAge milliseconds. The
	 * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent;
		final String PLAYLIST_FILENAME = "Audio437443_playlist.json";

		intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.action.LOAD", null, this,
				Audio437443_PlaylistManager.class);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * When an expandable screen comes back from the stopped state, the stored status is read.
	 * EXPANDED runs a new expansion, and SAVED reloads a file up to 24 hours old: 1000 × 60 × 60 =
	 * 3,600,000 ms per hour × 24 = 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) return;

		AdManager.refresh();
		PlaylistStatus status = Audio437443_PlaylistManager.readStatus(this);

		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			final long MILLISECS_PER_HOUR = 1000 * 60 * 60;

			final long maxAge = MILLISECS_PER_HOUR * 24;
			loadPlaylist(maxAge);
		}
	}

	/**
	 * The intent carries only the file name, so the list itself goes through the manager's static
	 * slot before the service starts.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.action.SAVE", null, this,
				Audio437443_PlaylistManager.class);

		final String PLAYLIST_FILENAME = "Audio437443_playlist.json";
		intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio437443_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The list position is saved on every pause, so returning to the screen scrolls back to the
	 * same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		resuming = false;
	}

	/**
	 * The teardown mirrors onStart. The list is saved unless the manager is already saving or
	 * expanding, the sync task is cancelled, both services are unbound, and all three receivers
	 * are removed. The cached title view and seek bar are dropped so they are looked up again
	 * after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Audio437443_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// With the field cleared, cache actions use the intent fallbacks until the service
			// binds again.
			cacheService = null;
		}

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

		// A null seekBar also stops progressUpdater from rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Collapses the refresh item's action view if the menu exists and always clears the
	 * pending-spinner flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Stops the info fetch and blink timer and drops the service reference; the unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the toolbar menu. Shuffle choices leave handled false, so super also gets those
	 * items. Repeat choices act only when a playlist exists, and an unmatched item also goes to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId;
		boolean handled = false;

		itemId = item.getItemId();
		switch (itemId) {
		case R.id.share: {
			String str = "";

			// The player's now-playing text is used unless it is empty or the "no track" message;
			// shareable items add their URI. Without a loaded track, the list's current item is
			// described instead.
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title == null) || (title.length() <= 0)
						|| title.equals(getString(R.string.no_track))) {
					str = "";
				} else {
					str = getString(R.string.listening_to, title);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if ((item2 != null) && item2.isShareable()) {
					if (str.length() > 0) {
						str += " ";
					}

					str += item2.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				str = describeItem(playlist.getCurrentItem());
			}

			// An empty text falls back to "listening to" with the app name, so the share intent
			// never has an empty body.
			if (str.length() == 0) {
				str = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
			}

			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(android.content.Intent.EXTRA_TEXT, str);
			Audio437443.this.startActivity(share);
			handled = true;
			break;
		}
		case R.id.refresh: {
			savePlaylistState();
			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(Audio437443.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, Audio437443.this, audioService.getClass());
				startService(service);
			}
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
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
		default: {
			break;
		}
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * SHUFFLE tints the current drawable with the active color. Any other mode resets the shuffle
	 * icon and uses the inactive accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SHUFFLE: {
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SEQUENTIAL: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Sets the mode on this screen's list (reshuffling it for SHUFFLE) and on the service's list.
	 * The mode is then shown on the indicator, stored in preferences and announced in an optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// keep the audio service's playlist in the same mode
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameOrder = false;
				if (playlist != null) {
					sameOrder = servicePlaylist.hasSameOrder(playlist);
				}

				// The service's list is reshuffled only if its order differs from the local list's
				// order. When both refer to one list, the shuffle above is not repeated.
				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_MODE_KEY, mode.name());
				ed.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
	 * color. OFF or an unknown mode shows the repeat icon in the inactive accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case ONE_TRACK: {
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case OFF:
			default: {
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Applies the mode to the service first, then to the local list, the indicator and
	 * preferences; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE_KEY, mode.name());
				ed.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * The seek bar is looked up every time because onStop clears it. When the player holds this
	 * list, the bar gets the duration, position, times and a seek listener, and the one-second
	 * updater starts if playing. Otherwise everything is reset and the title shows "no track".
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the player only when none is cached, none is shown
					// or "no track" is shown, so an error message stays visible.
					if ((trackTitleView == null)
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String str;

					// A position or duration of -1 means unknown and shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						str = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						str = "0:00";
					}

					setCurrentTime(str);

					int dur = audioService.getDuration();
					if (dur != -1) {
						str = TimeFormatter.format(dur);
					} else {
						str = "0:00";
					}

					setTotalTime(str);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Only user drags seek, and only when the player holds this list.
						// Programmatic setProgress calls come in with fromUser false and are
						// ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								final String str = TimeFormatter.format(progress);
								setCurrentTime(str);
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

				boolean isPlaying = true;
				if (audioService != null) {
					isPlaying = audioService.isPlaying();
				}
				updatePlayPauseButtons(isPlaying);
			} else {
				// Not playing this list: the seek bar is disabled, the times are zeroed and the
				// title reads "no track".
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The pause button shows only when playing and the player holds this list; otherwise play
	 * shows. Exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = false;

		if (isPlaying) {
			show = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and "no track" checks
	 * see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * Handles the control bar buttons. Play, pause and stop send intents to the bound service.
	 * Previous and next go to the player only when it holds this list; otherwise they just move
	 * the local list's cursor and redraw.
	 */
	@Override
	public void onClick(View v) {
		int msg;
		int id;

		if (v != null) {
			id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the list's current index, or at 0 when there is no list.
					service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

					startService(service);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						msg = R.string.error_no_playlist;
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent service = new Intent(audioService.getNextAction(),
												null,
												this,
												audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						msg = R.string.error_no_playlist;
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Tapping toggles between SEQUENTIAL and SHUFFLE and confirms the change in a
				// toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				default: {
					break;
				}
				}
			}
		}
	}

	/**
	 * One Toast is reused and its text replaced, so quick taps replace the message instead of
	 * queuing several.
	 */
	private void showToast(String str) {
		if ((str != null) && (str.length() > 0)) {
			if (toast == null) {
				int length = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", length);
			}
			if (toast != null) {
				toast.setText(str);
				toast.show();
			}
		}
	}

	/**
	 * Sets the list's current index, then plays the item the adapter has at that position. Nothing
	 * plays without an adapter item or a bound service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// play
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);

				startService(service);
				// The title view is looked up again on the next update; the player then sends
				// fresh state broadcasts.
				trackTitleView = null;

				// If not yet bound it binds with the same play intent, and the connection callback
				// redraws. Otherwise the UI is redrawn right away.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Binds the player and cache services once (serviceStarting blocks a second bind). It then
	 * registers the three receivers with filters that list the exact actions they compare, and
	 * draws the controls for the current state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceStarting) {
				serviceStarting = true;

				Intent service = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
				service.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
				// The cache service is bound with the player and unbound with it in onStop.
				bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437443.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Updates the seek bar and time every 1000 ms and posts itself again only while the player is
	 * playing. Pausing, stopping or losing the seek bar in onStop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;
			String str;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						str = TimeFormatter.format(position);
						setCurrentTime(str);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Marks a configuration change such as rotation, which keeps this instance's data for the new
	 * one.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resuming = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * innerColor -1 means no swatch color; otherwise it colors the control bar background.
	 * outerColor then sets the control tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int innerColor, int outerColor) {
		if (innerColor != -1) {
			toolbarColor = innerColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(outerColor);
	}

	/**
	 * With -1, the active color comes from the toolbar theme's text color. Otherwise outerColor is
	 * used. The inactive accent is derived from the theme, or equals the active color when the
	 * theme attribute is missing.
	 */
	private void applyToolbarColors(int outerColor) {
		if (outerColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this,
										   R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		} else {
			primaryColor = outerColor;
		}

		// Play, pause, previous, next and the text take the active color, while shuffle and repeat
		// take the accent. The indicator updates later switch them to the active color when a mode
		// is on.
		accentColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this,
									   R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId),
										  primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as rows no longer bound to the adapter, are ignored.
		if (position < 0) return;

		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Checks that external storage is mounted, the row is valid, the item is not a live stream,
	 * and that a ringtone is set only on a device with telephony. It then hands the item, folder
	 * and type to SetRingtoneService. Each failed check ends in its own toast.
	 */
	private void setRingtone(int position, int type) {
		AudioItem item;
		Intent service;
		String externalStorageState;

		externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
						toast.show();
					} else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						} else {
							service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", type);

							startService(service);
						}
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts. Any other value
	 * throws IllegalArgumentException, so callers pass only these constants.
	 */
	private String getRingtoneTypeName(int type) {
		int id = -1;

		switch (type) {
		case RingtoneManager.TYPE_ALARM: {
			id = R.string.alarm_sound;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			id = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			id = R.string.ringtone;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}

		return getString(id);
	}
}
