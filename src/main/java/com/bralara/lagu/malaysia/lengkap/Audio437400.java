/*
 * An audio player screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads. onStart binds both services and registers
 * local broadcast receivers, and onStop unbinds and unregisters them, so every service call here
 * has to allow for a null service reference. The playlist is either built straight from resource
 * arrays or loaded and expanded by the Audio437400_PlaylistManager service, whose result arrives
 * as a broadcast that replaces the playlist field and pushes it into the player service. Track
 * info runs from the context menu to progress dialog 3, then a background task, then
 * showTrackInfo, then dialog 2. Ringtone, notification and alarm actions first pass a
 * write-settings check and a storage permission request.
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
 * Handles clicks on the transport buttons, taps on list rows and context menu creation for list
 * rows. Playback state is kept in the playlist field and the bound audioService, and the
 * receivers, menus and dialogs below all work on these.
 */
public class Audio437400 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Returned by getHandleCustomWindowColor, so the base activity is told not to apply a custom
	 * window color.
	 */
	static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;
	static final int TOOLBAR_THEME = R.attr.toolbar_theme; 
	/**
	 * -1 means the value has not been resolved yet; onCreate fills it through
	 * AppNameResolver.resolveId, and the share actions pass it to getAppName for their fallback
	 * text.
	 */
	int accentColor = -1;

	
	/**
	 * True while track info dialog 2 is meant to be visible. It is saved across recreation, is
	 * cleared by the dialog's OK and cancel handlers, and onPrepareDialog fills the dialog only
	 * while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown in dialog 2. showTrackInfo fills them, onPrepareDialog reads them, and they are
	 * saved in the instance state so a recreated dialog shows the same values.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription; 
	/**
	 * Vertical scroll offset of the description inside dialog 2, saved while the dialog is open
	 * and applied again after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private static boolean sEnabled = true;
	/**
	 * Track index to play once the service and playlist are both ready; -1 means none. It is read
	 * from the launching intent on first creation only and reset to -1 once it has been handled.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played at the next point where the service and playlist are both
	 * ready, and the flag is then cleared.
	 */
	private boolean reloadPending;
	private TextView totalTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Item whose info is being fetched. A non-null value means progress dialog 3 is active;
	 * onPrepareDialog reads it, and it is saved as a parcelable so a fetch in progress is shown
	 * again after recreation.
	 */
	AudioItem pendingTrackItem = null;
	/**
	 * Background task that fetches info for pendingTrackItem. It is cancelled when the progress
	 * dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentInfoTask;
	/**
	 * Last live stream URI whose metadata was requested, compared by isNewHtml and saved under
	 * "LastBad7Html". Declared volatile, so a write from any thread is seen by the next read on
	 * the UI thread.
	 */
	volatile String lastHtml;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker sAndromoHelper = new AndromoActivity.ParentChecker();
	/**
	 * Copy of the text last put in the track title view. It is kept even when the view is missing,
	 * saved across recreation, and compared with the no_track string to decide whether a title may
	 * be replaced.
	 */
	private String statusText;
	/**
	 * Whether the playlist comes from the playlist manager, which loads and expands it, rather
	 * than being built directly from resources. This decides onRestart's reload and onStop's save.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set just before bindService so onStart does not bind a second time while a connection is
	 * pending.
	 */
	private boolean serviceBinding = false;
	private boolean activityPaused;
	private int toolbarColor;
	/**
	 * Refresh menu item, or null while the menu has not been created or the refresh action is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to start the refresh animation that arrived before refreshMenuItem
	 * existed; onCreateOptionsMenu starts the animation once the item is there.
	 */
	private boolean refreshAnimating;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three codes serve both as pendingPermissionType values and as the request codes for
	 * the storage permission, so onRequestPermissionsResult can tell which kind of sound to set.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Sound type and list position waiting on a permission round trip; -1 in either means nothing
	 * is pending. They survive the confirm dialog, the settings screen and the permission prompt,
	 * and every end of that flow resets them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	
	private CacheServiceHolder cacheConnectionHolder;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls and for inactive indicators. Both start mostly opaque white and are
	 * replaced by applyThemeColors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	/**
	 * These flags gate the context menu entries and the actions behind them; shareAsAction also
	 * decides whether the share item appears on the toolbar.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;
	/**
	 * Current phase of the paused-time blink, flipped on each blinkTimer tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio437400_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return HANDLE_CUSTOM_WINDOW_COLOR;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		String[] parentClassNamesArray = res.getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes "material" to the shared checker together with this activity.
		return sAndromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Yields "audio_event": "Audio" lowercased with "_event" appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions such as -1 are ignored, so only real rows start playback.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		// Analytics values; currently not sent anywhere
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back through
	 * getItemId, and the group id selects the action: 6 info, 1 ringtone, 2 notification sound, 3
	 * alarm, 4 share. Nothing is added when the playlist is missing or the position is invalid.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				// The info entry is offered only for a row with an item, since the info flow needs
				// the item itself.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is hidden on devices with no telephony, which hasPhoneService
			// reports.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Static and given the activity so the background CacheSyncTask can call it. Returns false
	 * when the cache service is unbound or the name is null or empty; otherwise it reports whether
	 * the file at the service's cache path exists.
	 */
	static boolean isCachedFile(Audio437400 activity, String fileName) {
		if (activity.audioCacheService != null) {
			if (fileName != null && fileName.length() > 0) {
				File file = new File(activity.audioCacheService.getCachePath(fileName));
				return file.exists();
			}
		}
		return false;
	}

	/**
	 * True only for a non-null value that differs from lastHtml, and lastHtml itself is left as it
	 * is. For example, with lastHtml "x", "x" gives false and "y" gives true, so the same stream
	 * is not fetched twice in a row.
	 */
	private boolean isNewHtml(String html) {
		if (html != null && !html.equals(lastHtml)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sets up the controls and list and restores dialog and refresh state. It then gets a playlist
	 * by one of three routes: wait for a playlist manager job already running, ask the manager to
	 * load the saved playlist, or build the playlist directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio437400_activity_title);

        // The control bar is inflated into the stub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null) {
	        	stub.setVisibility(View.GONE);
	        }
        }
       
        // The buttons are looked up only if not already cached. Each one reports to onClick, which
        // tells them apart by view id.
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
		
		// The layout must contain R.id.recycler, since the calls that follow use recyclerView
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
	
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	
		// Resolved only once; -1 marks the value as unset.
		if (accentColor == -1) {
			accentColor = AppNameResolver.resolveId(Audio437400.this);
		}

		boolean showTrackInfo = false;
		
		// Restores the state written by onSaveInstanceState under the same keys, which must stay
		// in step with it.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingTrackItem means a fetch was in progress, so the local flag makes the
			// playlist load below accept any age, the same as an open info dialog.
			if (pendingTrackItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status line back into the title view right away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
        // Extras are read only on first creation, so a recreated activity does not start the same
        // track again.
        if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
        
		reloadPending = false;

		// While the playlist manager is already loading or expanding, no new request is sent; the
		// result arrives through PlaylistManagerReceiver. The expandable check still runs on first
		// creation because the saved flag is missing then.
		if (Audio437400_PlaylistManager.isLoadingOrExpanding(Audio437400.this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio437400.this, R.array.Audio437400_track_types, R.array.Audio437400_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh animation when the running job is an expansion. If the menu does
			// not exist yet, startRefreshAnimation only records the request.
			if (Audio437400_PlaylistManager.isExpanding(Audio437400.this)) {
				startRefreshAnimation();
			}
		}
		else {

			// Expandable playlists are loaded from the saved file, where 86400000 ms is 24 * 60 *
			// 60 * 1000, one day. Other playlists are built right here and shown at once.
			playlistExpandable = Playlist.isExpandable(Audio437400.this, R.array.Audio437400_track_types, R.array.Audio437400_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Load the saved playlist, accepting any age while track info is being shown
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 86400000L);
			}
			else {
				// Built directly from the track resource arrays with the stored shuffle and repeat
				// modes, so no playlist manager round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio437400.this);
				expander.storageKey = "Audio437400/playlist_862328_245788_437400";
				expander = expander.fromResources(Audio437400.this, R.array.Audio437400_track_files, R.array.Audio437400_track_titles, R.array.Audio437400_track_descriptions, R.array.Audio437400_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = Audio437400.this.getShuffleMode();
				expander.repeatMode = Audio437400.this.getRepeatMode();
				// The playlist id is this activity's class name, the same id expandPlaylist gives,
				// so both routes build playlists with matching ids.
				expander.playlistId = Audio437400.this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    // Records the display rotation at creation.
	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
		    lastRotation = display.getRotation();
		}

        // -1 tints the controls with the toolbar theme's text color until onToolbarSwatchReady
        // supplies a palette color.
        applyThemeColors(-1);
	}

	/**
	 * Builds the legacy managed dialogs: 2 shows track info and 3 is the indeterminate progress
	 * shown while info is fetched. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;

		switch (id) {
		case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
				// time dialog 2 is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
	 								// Clearing the flag on OK and on cancel keeps a recreated
	 								// activity from showing the dialog again.
	 								showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}
						)
						.create();
				return dialog;
			case 3:
				// Cancelling the progress dialog cancels the running fetch and forgets the pending
				// item, so a late result has no item to attach to.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentInfoTask != null) {
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingTrackItem = null;
	
							// Removing, rather than dismissing, makes the next showDialog(3) build
							// a new dialog and run onPrepareDialog, which starts a new fetch.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
	
		return super.onCreateDialog(id);
	}

	/**
	 * Runs every time showDialog is called for a managed dialog, including when it is shown again
	 * after recreation. For dialog 2 it copies the trackInfo fields into the view; for dialog 3 it
	 * starts the fetch that will later call showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Nothing is filled while the info is not meant to be shown or the view has not been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView textView;
			
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty or null title shows the track_has_no_title text instead.
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle 
					: getString(R.string.track_has_no_title));
			}

			// Each optional section has a heading, a separator line and a text. All three show
			// when the value is non-empty and are all GONE otherwise; for example, an empty
			// trackInfoArtist hides the whole artist section. showTrackInfo sets artist, album and
			// year to "", so those sections stay hidden for the info it produces.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
			}
			else {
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
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
			}
			else {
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
			
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
			}
			else {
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
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
			}
			else {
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

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
					
					// The scroll is posted so it runs after the description has been laid out,
					// when trackInfoScrollY can be reached.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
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
		else if (id == 3) {
			// With no pending item there is nothing to fetch, so dialog 3 is removed through a
			// posted runnable rather than from inside the prepare callback.
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable(){
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
			
			// Live streams are fetched only when the URI differs from lastHtml. The same URI again
			// shows the dialog at once with empty metadata.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingTrackItem = item;
					// The listener also keeps a failing URL in lastHtml.
					MetadataFetchTask.ResultListener callback = new Audio437400_MetadataListener(this, item);
		
					MetadataFetchTask task;
					currentInfoTask = task = new MetadataFetchTask(callback);
					task.execute(new String[] { item.uri });
				}
				else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			}
			else {
				// Items that are not live streams read their tags through an asset task or a
				// stream task, and the listener passes the result on to showTrackInfo.
				pendingTrackItem = item;
				// Shows the item with the artist, album and year from its tags.
				TrackInfoCallback callback = new Audio437400_TrackInfoListener(this, item);
	
				if (item.isAsset()) {
					AssetInfoTask task;
					currentInfoTask = task = new AssetInfoTask(callback);					
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets sit under the playlist folder when one is set; for example,
						// folder "music" and URI "a.mp3" open "music/a.mp3".
						if (folder != null && !"".equals(folder)) {
							uri = folder + '/' + uri;
						}
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
					} catch (IOException e) {
						e.printStackTrace();
						currentInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable(){
								@Override
								public void run() {
									removeDialog(3);
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
					}
				}
				else {
					StreamInfoTask task;
					currentInfoTask = task = new StreamInfoTask(callback);
					task.execute(new String[] { item.uri });
				}
			}
		}	
	}
	
	/**
	 * Runs the action chosen from a row's context menu; the row position travels as the menu item
	 * id. onCreateItemContextMenu adds only groups 1 to 4 and 6, but groups 11 to 19 are handled
	 * here as well.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An item id of -1 carries no row position, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Set when an analytics event would be logged for the action
		boolean handled = false;
		int requestCode;
		
		// Groups 1 to 3 all pass through the same two steps: write-settings access first, then the
		// storage permission, with the chosen type and position kept in the pending fields across
		// both.
		switch (item.getGroupId()) {
		case 1: // ringtone
			if (ringtoneAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
				}
				else {
					requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, position);
				}
			}
			break;
		case 2: // notification sound
			if (notificationAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
				}
				else {
					requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, position);
				}
			}
			break;
		case 3: // alarm
			if (alarmAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
				}
				else {
					requestRingtonePermission(PERMISSION_REQUEST_ALARM, position);
				}
			}
			break;
		case 4: // share
			if (shareAllowed) {
				Intent intent = null;
				String text;
	
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The share text comes from buildNowPlayingText; the app-name sentence is
						// used only if that text is empty.
						text = buildNowPlayingText(audioItem);
						if(text.length() == 0){
							text =  getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
						}
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(Audio437400.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio437400.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6: // show track info
			if (playlist == null) {
				break;
			}
			
			AudioItem infoItem = playlist.getItem(position);
			if (infoItem == null) {
				break;
			}
			
			infoItem.type.isLiveStream();
			// onPrepareDialog for id 3 reads this field, so it must be set before showDialog.
			pendingTrackItem = infoItem;
			showDialog(3);
			break;
		case 11: // play and download
			// Play and download: the cache service downloads the track and is handed a
			// PendingIntent that starts AudioService on this track. Live streams and items that
			// cannot be cached are skipped.
			if (playlist == null) {
				break;
			}
			AudioItem downloadItem = playlist.getItem(position);
			if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.type.isLiveStream()) {
				break;
			}
			
			PendingIntent pending = null;
			
			// Each PendingIntent gets a fresh request code from IdGenerator, so it is not merged
			// with an earlier one whose intent is equal.
			requestCode = IdGenerator.next();

			final Playlist currentPlaylist = playlist;
			final String trackTitle = downloadItem.title;
			
			// Player type 0, the playlist id and the playlist manager's action prefix go along so
			// the service can tell which playlist the index belongs to.
			Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
			playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
			if (currentPlaylist != null) {
				playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437400_PlaylistManager.getActionPrefix());
			if (trackTitle != null && !trackTitle.isEmpty()) {
				playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", trackTitle);
			}
			
			// The play intent also carries a PendingIntent that asks the playlist manager to load
			// the saved playlist file.
			Intent loadIntent = Audio437400_PlaylistManager.buildLoadIntent(this, "Audio437400_playlist.json");
			PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
			playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
			
			// If no PendingIntent can be made, an error is shown and no download starts.
			pending = PendingIntent.getService(this, requestCode, playIntent, 0);
			if (pending == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}
			
			// With the cache service bound the download is requested directly; otherwise the cache
			// service is started with a DOWNLOAD intent carrying the same URI, autoplay flag and
			// PendingIntent.
			if (audioCacheService != null) {
				audioCacheService.download(downloadItem.uri, false, true, pending);
			}
			else {
				Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", downloadItem.uri);
				
				cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
				cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pending);
			
				startService(cacheIntent);
			}

			handled = true;
			break;
		case 12: // download
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				// A plain download uses the same cacheable and not-live check but sets no
				// autoplay.
				if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(track.uri);
						return true;
					}
					Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", track.uri);
					
					cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
					
					startService(cacheIntent);
					return true;
				}
			}
			break;
		case 13: // cancel download
			// Cancelling needs the bound cache service; without it the item falls through and
			// nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15: // play
			playTrack(position);
			handled = true;
			break;
		case 16: // pause
			// Pause and stop act only when this row is the current track of the playlist the
			// service is playing. Autoplay is turned off first, then the action goes to the
			// service as an intent.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		// Resets the saved position of a track to 0. For the track now playing this also seeks the
		// player to 0; for any other track only the cache service's stored progress changes. The
		// list is redrawn when either happened.
		case 18: // reset to beginning
			if (audioService != null && playlist != null) {
				boolean postReload = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
					postReload = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					postReload = true;
				}
				
				if (postReload) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19: // delete cached version
			if (playlist == null) {
				break;
			}
			
			AudioItem cachedItem = playlist.getItem(position);
			if (cachedItem == null) {
				break;
			}
			
			// Deletes the cached file directly when the cache service is bound, or else through a
			// DELETE intent to that service.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(cachedItem.uri);
				return true;
			}
			Intent cacheIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", cachedItem.uri);
			
			startService(cacheIntent);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		// Only the play and play-and-download actions set handled.
		if (handled) {
			// Analytics values; currently not sent anywhere
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	
	/**
	 * Saves the first fully visible row and the playlist's playback state and current index in
	 * this activity's private preferences. -1, when no row is fully visible, is stored as 0.
	 * refreshPlaylistView reads "listIndex" to scroll back.
	 */
	private void savePlaybackState() {
	    if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == -1) {
			listIndex = 0;
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		
		editor.putInt("listIndex", listIndex);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are stored before the activity goes further
		// into the background.
		editor.commit();
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing how old in milliseconds
	 * the file may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent playlistIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.action.LOAD", null, this, Audio437400_PlaylistManager.class);
		playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437400_playlist.json");
		playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(playlistIntent);
	}

	/**
	 * Once the player is bound, the UI is refreshed from it and the playlists are reconciled: a
	 * service playlist with the same id replaces the local one, otherwise the local playlist is
	 * handed to the service with autoplay off. A pending autoplay or reload request is carried out
	 * last.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service; get may return null, so every later use
			// checks audioService.
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			refreshPlaybackUi();

			// A service already paused on this playlist starts the blinking time display at once.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
	
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			

			if (playlist != null && audioService != null) {
				Playlist playlistService = audioService.getPlaylist();
				// A null or empty service playlist is replaced by the local one instead of being
				// adopted.
				if (playlistService != null && playlistService.size() != 0) {
					// Adopt the service's playlist when it is the same one, without auto-playing.
					if (playlist.isSamePlaylist(playlistService)) {
						playlist = playlistService;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(playlistService);
						}
					}
				}
				else {						
					// Set the playlist to the service, but don't play as long as
					// first track is 0 and autoplay is off.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
	
	
				// An autoplay request takes priority over a reload, and either one is handled only
				// once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				}
				else if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}		
			
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is pointed at "audio_cache.dat" and asked to
	 * mergeAndDelete this activity's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio437400_cache.dat");

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flags are cleared here; audioCacheService is set to null in onStop when the
			// unbind happens.
			cacheServiceBound = false;
			cacheConnectionHolder = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the current time and flips blinkVisible, so the display
			// blinks; stopBlinking makes it visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and the time text to the player's position, then posts itself again after
	 * 1000 ms for as long as the service reports playing. It stops by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the player has no position, so the text shows "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
					
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	
	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task runs; doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio437400 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			
			// Returns Boolean true when any cache item's flag or state changed, and onPostExecute
			// then redraws the list. Both loops check isCancelled on each item so that onStop can
			// end the work early.
			Playlist playlist = activity.playlist;

			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return Boolean.valueOf(result);
			}
			
			// keepDownloaded is false when caching is disabled, which marks every downloaded item
			// as deleted. When cancelQueued, read from isAutoDownloadEnabled, is true, QUEUED
			// items are downloaded in the service branch.
			boolean keepDownloaded = CachePreferences.isCacheEnabled();
			boolean cancelQueued = CachePreferences.isAutoDownloadEnabled();

			// With no player bound, only the downloaded flags and states are checked against the
			// files.
			if (activity.audioService == null) {
				int n = activity.playlist.size();
				for (int i = 0 ; i < n && !isCancelled(); i++) {
		        	AudioItem item = activity.playlist.getItem(i);
		        	if (item != null) {
				    	String uri = item.uri;
				    	if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// For example, an item flagged downloaded whose file is gone loses its
							// flag. An item in the DOWNLOADED state without the flag is reset to
							// NONE when its file is gone, or gets the flag when the file is still
							// there.
							if (cacheItem.downloaded) {
								boolean deleted = !keepDownloaded || !Audio437400.isCachedFile(activity, cacheItem.fileName); 
								if (deleted) {
									activity.audioCacheService.setItemFlag(uri, false);
									result = true;
								}
							}
							else {
								CacheItem.CacheState state = cacheItem.state;
								if (state == CacheItem.CacheState.DOWNLOADED) {
									boolean deleted = !keepDownloaded || !Audio437400.isCachedFile(activity, cacheItem.fileName); 
									if (deleted) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									result = true;
								}
							}
						}
					}
		        }
	
			}
			else {			
				// When the service plays this playlist, its current item is the one marked as
				// playing; otherwise an empty item stands in and sameTrack only counts together
				// with playlistAndServiceMatch.
				boolean playlistAndServiceMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

		       	AudioItem currentItem;
				if (playlistAndServiceMatch) {
					currentItem = activity.audioService.getCurrentItem();
				}
				else {
					currentItem = AudioItem.empty();
				}
				
				boolean sameTrack;
				
				int n = activity.playlist.size();
				for (int i = 0 ; i < n && !isCancelled(); i++) {
		        	AudioItem item = activity.playlist.getItem(i);
		        	if (item == null) {
		        		continue;
		        	}
				   	String uri = item.uri;
		
				   	sameTrack = item.isSameAs(currentItem);
				   	if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						if (cacheItem.downloaded) {
							boolean deleted = !keepDownloaded || !Audio437400.isCachedFile(activity, cacheItem.fileName); 
							if (deleted) {
								activity.audioCacheService.setItemFlag(uri, false);
								result = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean deleted = !keepDownloaded || !Audio437400.isCachedFile(activity, cacheItem.fileName); 
							if (deleted) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							else {
								activity.audioCacheService.setItemFlag(uri, true);
							}
							result = true;
						}

						CacheItem.CacheState state = cacheItem.state;
						// PLAYING or STREAMING is changed to STOPPED for every item except the
						// track the service is playing from this playlist.
						if (cancelQueued && state == CacheItem.CacheState.QUEUED)  {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						}
						else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(playlistAndServiceMatch && sameTrack)) {
							activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
							result = true;
						}
					}
		
					// The service's current track is marked STREAMING or PLAYING while playing and
					// PAUSED while paused, overriding the states set above.
					if (playlistAndServiceMatch && sameTrack) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							}
							result = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							result = true;
						}
					}
		        }
			}
			
			return Boolean.valueOf(result);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(final Object result) {
			// A cancelled task leaves the list alone.
			if (isCancelled()) {
				return;
			}
			if (((Boolean)result).booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		
		activityPaused = false;
	}

	/**
	 * When the activity comes back after being stopped, an expandable playlist is updated from the
	 * manager's last status: EXPANDED starts a new expansion and SAVED loads the file if it is at
	 * most one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio437400_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Writes the keys onCreate reads back. The description scroll offset is read from the view
	 * only while dialog 2 is showing; otherwise the last stored offset is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Share is shown always on the toolbar with its icon when shareAsAction is set and removed
	 * otherwise. The refresh item is kept only when needRefreshAction, and a refresh animation
	 * requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem;
		SubMenu subMenu;

		boolean handled = false;

		submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			subMenu = submenuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			subMenu = submenuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any unknown mode check the repeat-off entry.
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		handled = super.onPrepareOptionsMenu(menu);
		
		return handled;
	}
	
	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it records the
	 * request in refreshAnimating so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}
		
	/**
	 * Collapses the action view and also drops any deferred start request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Carries out options menu commands. Items not marked handled go to the superclass, which
	 * receives the shuffle items as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int itemId = item.getItemId();
		Playlist.RepeatMode mode;
		
		switch (itemId) {					
			// Repeat changes need a playlist; without one the item falls through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist == null) {
					break;
				}
				handled = true;
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist == null) {
					break;
				}
				handled = true;
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist == null) {
					break;
				}
				handled = true;
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				break;

			// The shuffle items are also passed on to the superclass
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
	
			// The list position is saved first so the rebuilt list can scroll back to it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				// Analytics values; currently not sent anywhere
				getEventName();
				getActivityTitleForAnalytics();
				break;
		
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Always answers with the no_current_track message.
			case R.id.goto_current_track:
				{
					handled = true;
					
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.share:
					{
						String text = "";
						
						// While the service has a track, the share text is the service's
						// now-playing text wrapped in listening_to, followed by the item URI when
						// the item is shareable. Now-playing text that is empty or equals no_track
						// is dropped. Without a service track, the local current item is used
						// instead.
						if (audioService != null && audioService.hasTrack()) {
							text = audioService.getNowPlayingText();
							if(text == null || text.length() <= 0 || text.equals(getString(R.string.no_track))){
								text = "";
							}
							else {
								text = getString(R.string.listening_to, text);
							}
							
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null && audioItem.isShareable()) {
								if (text.length() > 0) {
									text += " ";
								}
								text += audioItem.uri;
							}
						}
						else if (playlist != null && playlist.getCurrentIndex() != -1) {
							text = buildNowPlayingText(playlist.getCurrentItem());
						}
						
						// With nothing else to share, the text names the app.
						if(text.length() == 0) {
							text =  getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
						}
							
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(intent);

						handled = true;
					}
				break;
			}

		// Returns the superclass result when this method did not handle the item, and true
		// otherwise.
		if (!handled) {
		    boolean superHandled = super.onOptionsItemSelected(item);
	   		if (superHandled) {
				return true;
			}
		    return false;
		}
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = -1;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}
	
	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		if (tm != null) {
			if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
				return false;
			}
		}
		return true;
	}

    /**
     * Handles the control bar buttons. Play, pause and stop go to the bound service as intents.
     * Previous and next either go to the service or, when the service is not on this playlist,
     * move only the local cursor. The shuffle and repeat indicators cycle their modes.
     */
    @Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent intent;
		
		int id = view.getId();
		
		switch (id) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist, after
				// handing the playlist to the service.
				int currentItem = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", currentItem);
				intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Analytics values; currently not sent anywhere
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// When the service is not on this playlist, previous and next only move the local current
		// index and redraw the list; nothing starts playing.
		case R.id.prev:
			if(isPlayingCurrentPlaylist()){
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio437400.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio437400.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Shuffle toggles between SEQUENTIAL and SHUFFLE.
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
		// new mode.
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();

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
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE and shows an optional toast. Passing null or
	 * "" as the message shows nothing.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist playlistService = null;
		
		if (audioService != null) {
			playlistService = audioService.getPlaylist();
		}

		// The service's playlist is reshuffled only when its order differs from the local
		// playlist's, or when there is no local playlist.
		if (playlistService != null) {
			playlistService.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !playlistService.hasSameOrder(playlist) : true) {
					playlistService.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, updates the indicator and stores
	 * the mode under REPEAT_MODE; the toast rule is the same as for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {	
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this shared preferences file, so every screen that opens it
	 * reads the same stored modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf never returns null and throws
	 * for an unknown stored name, so the fallbacks to the playlist and then the service apply only
	 * when no preferences are returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Exactly one of play and pause is visible: pause while the service is playing this playlist,
	 * play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text can be saved and
	 * applied later.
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
	 * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one icon
	 * and ALL_TRACKS the plain icon, both with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint to active and keeps whatever icon is already shown.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, hands the playlist to the service and sends a play intent
	 * for that index. Nothing is sent when the adapter has no item at the position or the service
	 * is not bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		// The item is read from the adapter, so position must be a valid adapter index.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position);
				startService(intent);
	
				// Dropping the cached title view makes refreshPlaybackUi take the title from the
				// service again.
				trackTitleView = null;
				
				// When not yet bound, the same play intent is used to bind; the connection
				// callback then refreshes the UI.
				if (!serviceBound) {
					serviceBinding = true;
					this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}

		}
	}

	/**
	 * Builds the share line from the title followed by artist, album and year in parentheses, then
	 * the URI if the item is shareable. For example, title "T", artist "A", year "Y" gives "T (A,
	 * Y)". An item with no title gives just its URI. The result is always passed through the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				text = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean hasArtistYear = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// hasArtistYear tests only the artist. The parentheses are added only when at
				// least one of the three fields is non-empty.
				if (hasArtistYear || hasAlbum || hasYear) {
					text += " (";
					if (hasArtistYear) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
		}
		
		return getString(R.string.listening_to, text);
	}

	/**
	 * toolbarBg -1 means no background color was picked, and the control bar keeps its color;
	 * vibrant is passed on, where -1 means to use the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBg, int vibrant) {
		if (toolbarBg != -1) {
			toolbarColor = toolbarBg;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(vibrant);
	}

	/**
	 * Works out activeColor from the palette color or the toolbar theme's text color, then
	 * inactiveColor from the theme, and tints every control. When vibrant is -1 and the theme
	 * attribute is missing, activeColor keeps its previous value.
	 */
	private void applyThemeColors(int vibrant) {
		if (vibrant == -1) {
			int id = ThemeUtils.getAttrResourceId(this, TOOLBAR_THEME);
			if (id != 0) {
				int style = ThemeUtils.getThemeStyle(this, id);
	    		activeColor = ThemeUtils.getTextColor(style);
			}
		}
		else {
			activeColor = vibrant;
		}

		// inactiveColor equals activeColor unless the toolbar theme gives a separate inactive
		// shade.
		inactiveColor = activeColor;
		
		int id = ThemeUtils.getAttrResourceId(this, TOOLBAR_THEME);
		if (id != 0) {
			int style = ThemeUtils.getThemeStyle(this, id);
    		inactiveColor = ThemeUtils.getInactiveColor(style, activeColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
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

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	
	}
	
	/**
	 * Follows the player's local broadcasts and updates the controls. Every broadcast is ignored
	 * while the service is not playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			boolean changeUi = isPlayingCurrentPlaylist(); 
			
			if (!changeUi) {
				return;
			}
			
			if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
				intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown state name, so the service must send
				// one of the PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					// Stopped resets the seek bar and time display. The title is cleared unless it
					// already shows no_track.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing shows the pause button and the new track's text before any position is
				// known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so the rows show the current track
				// and state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
			}
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track. While the player is stopped, other text is replaced
				// by "" unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = ""; 
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String errorMessage;
				errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");
		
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
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one, gets the stored shuffle and repeat modes, and is synced into the service. Loaded
	 * playlists are also saved again. A failed load starts an expansion, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean mergedPlaylistPlaying = true; 
			Playlist mergedPlaylist;
			
			if ("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the local playlist is replaced: mergedPlaylistPlaying stays
				// true only when a service exists and it either has no playlist or is on the
				// current one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					mergedPlaylistPlaying = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the loaded playlist through a static getter; null leaves
				// the current playlist as it is.
				mergedPlaylist = Audio437400_PlaylistManager.getLoadedPlaylist();
				if (mergedPlaylist != null) {
					playlist = mergedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saved again so the manager's file matches the modes just applied.
					savePlaylist();
					// audioService is never null here, since a null service sets
					// mergedPlaylistPlaying to false above.
					if (mergedPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState state = audioService.getPlaybackState();
				
							if (state == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the playlist is expanded from resources.
				expandPlaylist();
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					mergedPlaylistPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				mergedPlaylist = Audio437400_PlaylistManager.getLoadedPlaylist();
				if (mergedPlaylist != null) {
					playlist = mergedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
	
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	
					if (mergedPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh animation stops whether or not a playlist was returned.
				stopRefreshAnimation();
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs UI work, since it ends the refresh animation. Save
				// and load errors are ignored.
				String status = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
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

	/**
	 * Asks the playlist manager to build the playlist from the track resource arrays and save it
	 * to the JSON file afterwards. A playlist holding only the id, storage key and modes is handed
	 * to the manager first through setLoadedPlaylist. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio437400_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio437400/playlist_862328_245788_437400";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		
		Playlist expanderPlaylist = builder.build();
		
		Audio437400_PlaylistManager.setLoadedPlaylist(expanderPlaylist);
		
		playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437400_track_files);
		playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437400_track_titles);
		playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437400_track_descriptions);
		playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437400_track_types);
		playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437400_playlist.json");
		// With this flag the manager saves the expanded playlist itself, so the EXPANDED handler
		// does not call savePlaylist.
		playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		startRefreshAnimation();
	}

	
	/**
	 * Creates the adapter on first use and afterwards only gives it the new playlist, scrolls back
	 * to the saved row and carries out a pending autoplay or reload.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		PlaylistAdapter adapter;

		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437400);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scrolls to the row stored by savePlaybackState, or to row 0 when none was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// A pending autoplay or reload waits until a playlist and a bound service both exist. For
		// example, autoPlayTrack 3 with the service stopped plays track 3.
		if (playlist != null) {
			if (audioService != null) {
				boolean needsPlay = false;

				// Auto-play runs only if the service is stopped, or is paused on another
				// playlist. Either way the request is consumed.
				if (autoPlayTrack >= 0) {
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					needsPlay = audioService.isStopped() 
						|| (audioService.isPaused() && !isPlayingThis);
					if (needsPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					reloadPending = false;
				}
				else if (reloadPending) {
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					needsPlay = audioService.isStopped() 
						|| (audioService.isPaused() && !isPlayingThis);
					if (needsPlay) {
						playTrack(0);
					}
					reloadPending = false;
				}
			}
		}
	}
	
	// Carries the service's current track and state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist mergedPlaylist) {
		// Both call sites assign the new playlist to the playlist field before calling, so the
		// comparisons with playlist below compare the service's playlist with the new one.
		if (audioService != null) {
			if (mergedPlaylist != null) {
				Playlist playlistService = audioService.getPlaylist();
				if (playlistService != null) {
					Playlist.prepare();
						
			    	// When the service holds a different playlist, one whose id does not match
			    	// either, the method returns and the service keeps its own playlist.
			    	if (!playlistService.isEqualTo(playlist)) {
			    		if (!playlistService.isSamePlaylist(mergedPlaylist)) {
			    			return;
			    		}
				        // The service's own index is kept only while it still points at the item
				        // the service is playing. Otherwise the item is looked up in the new
				        // playlist, first as an item and then by URI.
				        int index = playlistService.getCurrentIndex(); 

				    	if (index == -1
				    			|| !AudioItem.areSame(playlistService.getItem(index), audioService.getCurrentItem())) {
						    AudioItem audioItem = audioService.getCurrentItem();
				    		if (audioItem != null) {
				    			index = mergedPlaylist.indexOf(audioItem);
				    			if (index == -1) {
				    				index = mergedPlaylist.indexOfUri(audioItem.uri);
				    			} 
				    		}
				    		else {
				    			index = -1;
				    		}
				    	}
				    	
				    	// An index of -1 or one outside the new playlist leaves its current index
				    	// unchanged.
				    	if (mergedPlaylist.isValidIndex(index)) {
				    		mergedPlaylist.setCurrentIndex(index);
				    	}
			    	}
	
			    	// The new playlist takes over the service's playback state so the rows show it
			    	// correctly.
			    	mergedPlaylist.playbackState = audioService.getPlaybackState();
				}
				
				// Runs also when the service had no playlist; startIndex 0 goes with every
				// hand-over.
				audioService.setPlaylist(mergedPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The playlist is handed to the manager through the static setter before the SAVE intent
	 * starts, so the service writes this playlist to the JSON file.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.action.SAVE", null, Audio437400.this, Audio437400_PlaylistManager.class);
		
		playlistIntent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437400_playlist.json");
		
		Audio437400_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(playlistIntent);
	}

	/**
	 * Called by the info task listeners with the fetched metadata, or with TrackMetadata.empty()
	 * when there is none. The fetch state is cleared at once and the dialog work is posted to the
	 * UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					
					// Metadata that is absent, or the empty instance compared by identity, gives
					// the plain item title and an empty stream section.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						// A song title from the metadata is added under the item title after a
						// blank line; for example "Radio", a blank line, then "Song".
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
						// The stream section lists online or offline, current and unique
						// listeners, peak and maximum listeners and bitrate, one per line.
						trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always empty here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = ""; 
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Null or empty text shows nothing. One Toast instance is reused and only its text is replaced
	 * each time.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	/**
	 * The timer stops only once the time view has been looked up, and the view is then made
	 * visible so it is not left hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * True when the bound service's playlist has the same identity as the local one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Brings the seek bar, times, title and buttons in line with the service. They are live only
	 * when the service is on this playlist; otherwise everything is reset to the no-track look.
	 */
	private void refreshPlaybackUi() {
		// Looked up again on every call, since onStop drops the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				boolean hasTrack = audioService.hasTrack();
				
				if (hasTrack) {
					seekBar.setMax(audioService.getDuration());
	
					// The title is taken from the service when no title view is cached, when no
					// status is set or when it shows no_track, so a specific title already shown
					// is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					
					String text;
					
					if (position != -1) {
						seekBar.setProgress(position);
						text = formatTime(position);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
	
					position = audioService.getDuration();
					if (position != -1) {
						text = formatTime(position);
					}
					else {
						text = "0:00";
					}
					setTotalTimeText(text);
					// The progress updater is started only while the service is playing; it stops
					// by itself afterwards.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. Only user drags seek the player, and only
				// while the service is still on this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService == null) {
								return;
							}
		
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
		
							setCurrentTimeText(formatTime(progress));
						}
						
					}
		
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
		
					}
		
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
		
					}
		
				});
	
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Not playing this playlist: the seek bar is disabled and zeroed, the title shows
				// no_track and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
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
	 * Before API 23 apps may write system settings without asking, so this returns true there.
	 */
	private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    }
	    return true;
	}

	/**
	 * Records the pending action, then asks for WRITE_EXTERNAL_STORAGE. If the permission is
	 * already granted, the sound is set at once and the pending fields are cleared. The permission
	 * type is used as the request code so onRequestPermissionsResult knows which sound to set.
	 */
	private void requestRingtonePermission(int permissionType, int position) {
		pendingPermissionType = permissionType;
		pendingPermissionItem = position;
		
		if (ContextCompat.checkSelfPermission(Audio437400.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, a confirm dialog explains first.
			// Its OK asks for the permission, and cancel or back clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio437400.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		            @Override
		            public final void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                case DialogInterface.BUTTON_POSITIVE:
					        ActivityCompat.requestPermissions(Audio437400.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
				        	break;
		                case DialogInterface.BUTTON_NEGATIVE:
		                default:
				        	pendingPermissionType = -1;
				        	pendingPermissionItem = -1;
			                break;
		                }
		            }
		        };

		        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
				        pendingPermissionType = -1;
				        pendingPermissionItem = -1;
					}
				};
				
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
		        ActivityCompat.requestPermissions(Audio437400.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else {
			// A type other than 1, 2 or 3 sets nothing, but still clears the pending fields.
			switch (permissionType) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
	        pendingPermissionType = -1;
	        pendingPermissionItem = -1;
		}
	}

	/**
	 * Records the pending action and offers to open the system write-settings screen for this app.
	 * The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS, and declining
	 * clears the pending action.
	 */
	private void requestWriteSettingsPermission(int permissionType, int position) {
		pendingPermissionType = permissionType;
    	pendingPermissionItem = position;

    	String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
		        	break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
		        	pendingPermissionType = -1;
		        	pendingPermissionItem = -1;
	                break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
		        pendingPermissionType = -1;
		        pendingPermissionItem = -1;
			}
		};
		
		showConfirmDialog(message, listener, cancelListener);
	}
	
	/**
	 * The same click listener serves OK and Cancel, and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
	}
	
    /**
     * After the settings screen, the check is made again instead of trusting resultCode. With
     * access granted, the flow goes on to the storage permission step for the same pending action;
     * without it, the action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
            	if (canWriteSettings()) {
            		if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
            			requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
            		}
            	}
            	else {
		        	pendingPermissionType = -1;
		        	pendingPermissionItem = -1;
            	}
            	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Starts SetRingtoneService for the chosen row once every check passes: external storage is
     * mounted, there is a playlist, the index is valid, the item is not a live stream, and the
     * device has phone service when the type is ringtone. Each failed check shows its own toast.
     */
    private void setRingtone(int item, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				
				AudioItem audioItem = null; 
				if (playlist.isValidIndex(item)) {
					audioItem = playlist.getItem(item);
				}
	
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio437400.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio437400.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// The service receives the item, the playlist folder and the
							// RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
		            		intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
		            		intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            		intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(Audio437400.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio437400.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio437400.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }
	
    /**
     * Sets the sound for the pending row only when the first result is PERMISSION_GRANTED; an
     * empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	switch (requestCode) {
    		case PERMISSION_REQUEST_RINGTONE:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
	            }
    			break;
    		case PERMISSION_REQUEST_NOTIFICATION:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
	            }
    			break;
    		case PERMISSION_REQUEST_ALARM:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
	            }
    			break;
    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);break;
    	}
    	// The pending action is cleared in every case, granted or not, including codes this class
    	// does not own.
    	pendingPermissionType = -1;
    	pendingPermissionItem = -1;
    }


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Marks the activity as going through a configuration change before the superclass result is
	 * returned.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityPaused = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the player and cache services unless a binding exists or is in progress, registers the
	 * three local receivers if they are not registered, then refreshes the UI from whatever state
	 * is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Player type 0 is sent with the start intent, the same as the other play intents here.
		if (!serviceBound && !serviceBinding) {
	        serviceBinding = true;

			Intent audioIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
			
			audioIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound with the player and unbound with it in onStop.
			bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null.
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
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
	     }

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437400.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
	     }

		// The service is usually not bound yet at this point, so this normally shows the no-track
		// state until onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	
	
	 /**
	  * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	  * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
	  */
	 @Override
	 protected void onStop() {
		super.onStop();
		
		// Skipping the save while the manager is busy avoids starting a second job on the same
		// playlist file.
		if (playlistExpandable) {
			if (!Audio437400_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// serviceBinding is cleared together with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		
		// The views are looked up again after restart, since refreshPlaybackUi and the setters
		// search again once these are null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
   }
	

	/**
	 * Cancels any info fetch and stops the blink timer so neither acts on this activity after it
	 * is destroyed, then drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingTrackItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
