/*
 * Shows one fixed audio playlist in a list with transport controls, and drives playback through a
 * bound AudioService and download caching through a bound AudioCacheService. The playlist is
 * either built directly from string-array resources in onCreate or, when it is expandable,
 * produced by Audio437296_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE
 * intents and answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * both services and registers three local receivers, and onStop undoes all of it, so audioService
 * and cacheService may be null whenever a handler runs. The playlist field is shared with the
 * player, and onServiceConnected and syncServicePlaylist decide whose instance wins. Context-menu
 * actions set a track as ringtone, notification or alarm sound after settings and storage
 * permission steps, share it, cache it, or open a track-info dialog that background tasks fill.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * onClick serves the play, pause, prev, next, shuffle and repeat buttons wired in onCreate. The
 * two PlaylistAdapter interfaces deliver row taps and row context menus, and every menu entry
 * carries the row position as its item id, which onContextItemSelected reads back as the playlist
 * index.
 */
public class Audio437296 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances and created in the static block; isParentReachable asks it whether
     * the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentCheck;
    /**
     * Cancelled with cancel(true) and cleared in onStop when set, so a CacheSyncTask never
     * outlives the visible screen and its onPostExecute sees isCancelled.
     */
    private Audio437296.CacheSyncTask loadTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the next refreshList or player-service connection starts track 0 and then clears
     * the flag, unless an autoPlayTrack request takes precedence; onCreate resets it to false on
     * every creation.
     */
    private boolean needsPlaylistRefresh;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gates both the Share entry in each row's context menu and the handling of group 4 in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true the item is pinned to the
     * action bar with the share icon.
     */
    private boolean shareInMenu = true;
    /**
     * The trackInfo strings hold what the track-info dialog (id 2) shows. onPrepareDialog hides
     * any section whose string is null or empty, and onSaveInstanceState with onCreate carries all
     * of them across recreation under matching keys.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again when it is false, and onStop only unbinds when it is true.
     */
    private boolean serviceBound = false;
    String trackInfoYear;
    private boolean retainingInstance;
    /**
     * Obtained in onCreate; every receiver in this activity is registered and unregistered through
     * it, so only broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cached view lookups: setCurrentTimeText, setTotalTimeText and setTrackTitle fill these
     * lazily on first use, and onStop clears trackTitleView and seekBar so they are looked up
     * again after a restart.
     */
    private TextView currentTimeView;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still on its way; cleared in onStop after unbinding, so the next onStart binds again.
     */
    private boolean bindRequested = false;
    /**
     * ringtoneEnabled, notificationEnabled and alarmEnabled each gate one context-menu entry and
     * the matching branch of onContextItemSelected, which checks the flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    String trackInfoDescription;
    /**
     * Refresh action from the options menu, or null while the menu is not built or has no refresh
     * entry; showRefreshing and hideRefreshing expand or collapse its action view to show
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists, and saved
     * and restored as NeedRefreshAction.
     */
    private boolean needsRefreshAction;
    private boolean notificationEnabled = true;
    /**
     * Single Toast created on the first showToast call and reused afterwards, so each mode change
     * replaces the previous message instead of queuing a new toast.
     */
    private Toast toast = null;
    /**
     * accentColor and primaryColor start at a fixed constant and are overwritten by
     * applyToolbarTheme, which onCreate calls with -1; the shuffle and repeat indicators switch
     * between the two to show inactive and active states.
     */
    private int accentColor = -536870913;
    private boolean playlistExpandable;
    private int primaryColor = -536870913;
    /**
     * Phase of the elapsed-time blink: when true the next tick makes the view visible, when false
     * it hides it; each tick flips it.
     */
    private boolean blinkState = false;
    /**
     * Compared with a live stream's uri by isNewMetadata; volatile, so a write from any thread is
     * seen by the UI thread that reads it. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastMetadataHtml;
    /**
     * Track index to start once both the playlist and the player service are ready, or -1 for
     * none; read from the launching intent only on a fresh start and reset to -1 after it is used.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, the main thread; track-info results are posted through it so
     * dialogs are only touched there.
     */
    private final Handler uiHandler = new Handler();
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean alarmEnabled = true;
    /**
     * -1 until onCreate resolves it through AppNameResolver; used to look up the app name for the
     * share text fallback.
     */
    int iconResource = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder cacheConnection;
    /**
     * Item whose track info is being fetched while dialog 3 is up. A non-null value in the saved
     * bundle marks a fetch in progress, which makes onCreate reload the playlist with a max age of
     * 0.
     */
    AudioItem pendingItem;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    String trackInfoShoutcast;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; other code
     * compares it with the no_track string to decide whether to replace or blank the title, and it
     * is saved as StatusText.
     */
    private String statusText;
    /**
     * Vertical scroll of the track-info dialog, saved on recreation and reapplied after layout by
     * a posted scrollTo; reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or cancel, and used
     * in onCreate to choose a max age of 0 for the playlist reload.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    /**
     * pendingPermissionRequest holds the context-menu group (1 ringtone, 2 notification, 3 alarm)
     * and pendingPermissionType holds the playlist index of the chosen row. Both are -1 when no
     * request is waiting, and every path that finishes or abandons the request resets both
     * together.
     */
    private int pendingPermissionRequest = -1;
    private AudioServiceReceiver audioReceiver;
    /**
     * Background fetch behind dialog 3; cancelled by the dialog's cancel listener and in
     * onDestroy, and cleared as soon as a result is delivered.
     */
    TrackInfoTask pendingTask;
    /**
     * Set when showRefreshing runs before the options menu exists; onCreateOptionsMenu replays it
     * once the refresh item is available. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    /**
     * This activity's copy of the playlist. It may be replaced by the service's instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, and stays null
     * until loading finishes for expandable playlists.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    String trackInfoTitle;
    /**
     * Last swatch color applied as the controls background.
     */
    private int swatchColor;
    private int pendingPermissionType = -1;
    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; clicks and broadcasts can
     * arrive before binding completes, so handlers test it for null first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Non-null only while the cache service is bound; onStop sets it back to null right after
     * unbinding.
     */
    private AudioCacheService cacheService;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes out of serviceRef; the null checks on audioService that
            // follow cover a null result.
            Audio437296.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio437296.this.serviceBound = true;
            // Refreshes seek bar, times, title and buttons now that the service can be queried.
            Audio437296.this.updatePlayerUi();
            // A service already paused on this playlist makes the elapsed time blink at once, the
            // same rule the Paused broadcast and PlaylistManagerReceiver apply.
            if (Audio437296.this.audioService != null && Audio437296.this.isPlayingCurrentPlaylist()
                    && Audio437296.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio437296.this.startBlinking();
            }
            if (Audio437296.this.playlist != null && Audio437296.this.audioService != null) {
                final Playlist currentPlaylist = Audio437296.this.audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: if it is this playlist, the
                // activity adopts the service's instance so the list shows its current index and
                // state, and a different playlist is left alone. An empty or missing service
                // playlist is replaced by ours with auto-play off and start index 0.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Audio437296.this.playlist.isSamePlaylist(currentPlaylist)) {
                        Audio437296.this.playlist = currentPlaylist;
                        Audio437296.this.audioService.startIndex = 0;
                        Audio437296.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio437296.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    Audio437296.this.audioService.setPlaylist(Audio437296.this.playlist);
                    Audio437296.this.audioService.startIndex = 0;
                    Audio437296.this.audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent takes priority over
                // needsPlaylistRefresh; both are consumed here, so refreshList does not start
                // playback a second time.
                if (Audio437296.this.autoPlayTrack >= 0) {
                    Audio437296.this.playTrack(Audio437296.this.autoPlayTrack);
                    Audio437296.this.autoPlayTrack = -1;
                    Audio437296.this.needsPlaylistRefresh = false;
                } else if (Audio437296.this.needsPlaylistRefresh) {
                    Audio437296.this.playTrack(0);
                    Audio437296.this.needsPlaylistRefresh = false;
                }
            }
            // The icons read the stored preferences, falling back to the service's modes, so they
            // are refreshed once the service is available.
            Audio437296.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            Audio437296.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection: the service object comes out of
            // serviceRef.
            Audio437296.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio437296.this.cacheServiceBound = true;
            // The shared file name is set first, then the activity-specific file name is passed to
            // mergeAndDelete.
            Audio437296.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio437296.this.cacheService.mergeAndDelete("Audio437296_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio437296.this.cacheServiceBound = false;
            Audio437296.this.cacheConnection = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // If the time view has not been looked up yet the tick does nothing and blinkState
            // does not flip.
            if (Audio437296.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio437296.this.blinkState) {
                    view = Audio437296.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio437296.this.currentTimeView;
                    // 4 is View.INVISIBLE, which hides the text but keeps its space, so the
                    // controls row does not shift on each tick; 0 is View.VISIBLE.
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio437296.this.blinkState = !Audio437296.this.blinkState;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue; once the service or the seek bar is gone it
            // returns without rescheduling, which ends the loop.
            if (Audio437296.this.audioService != null) {
                if (Audio437296.this.seekBar != null) {
                    final int position = Audio437296.this.audioService.getPosition();
                    // -1 means the service has no position yet; ProgressBar clamps the -1 to 0,
                    // and the label shows 0:00.
                    if (position != -1) {
                        Audio437296.this.seekBar.setProgress(position);
                        Audio437296.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio437296.this.seekBar.setProgress(position);
                        Audio437296.this.setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every 1000 ms only while the service reports playing; a
                    // pause or stop ends the chain until updatePlayerUi posts it again.
                    if (Audio437296.this.audioService.isPlaying()) {
                        Audio437296.this.seekBar.postDelayed(Audio437296.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    static   {
        // Runs once when the class loads; every instance shares the checker.
        parentCheck = new AndromoActivity.ParentChecker();
    }

    /**
     * Builds the share line as the title, then any of album, artist and year in parentheses joined
     * by commas, then the uri for shareable items, all wrapped in the listening_to string.
     * Example: title Song, artist Band, no album or year, shareable with uri track.mp3 gives "Song
     * (Band) track.mp3" inside listening_to. Without a title only the uri is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String shareText;
        if (item != null) {
            final String title;
            // A non-empty title is needed for the parenthesised details; without one the else
            // branch falls back to the bare uri.
            if ((title = item.title) != null && title.length() > 0) {
                final String album;
                final boolean hasAlbum = ((album = item.album) != null && album.length() > 0);
                final String artist;
                final boolean hasArtist = ((artist = item.artist) != null && artist.length() > 0);
                final String year;
                final boolean hasYear = (year = item.year) != null && year.length() > 0;
                String titleText = title;
                // The opening parenthesis is added only when at least one detail exists, so a
                // title alone stays unadorned.
                if (hasAlbum || hasArtist || hasYear) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(titleText);
                    sb.append(" (");
                    titleText = sb.toString();
                    // Album leads when present, and artist and year follow it, each after ", ".
                    // Without an album the first present detail is appended directly, so artist
                    // Band with year Y gives "(Band, Y)" and year Y alone gives "(Y)".
                    if (hasAlbum) {
                        final StringBuilder sb2 = new StringBuilder();
                        sb2.append(titleText);
                        sb2.append(album);
                        titleText = sb2.toString();
                        if (hasArtist) {
                            final StringBuilder sb3 = new StringBuilder();
                            sb3.append(titleText);
                            sb3.append(", ");
                            sb3.append(artist);
                            titleText = sb3.toString();
                        }
                        if (hasYear) {
                            final StringBuilder sb4 = new StringBuilder();
                            sb4.append(titleText);
                            sb4.append(", ");
                            sb4.append(year);
                            titleText = sb4.toString();
                        }
                    }
                    else if (hasArtist) {
                        final StringBuilder sb5 = new StringBuilder();
                        sb5.append(titleText);
                        sb5.append(artist);
                        final String titleWithArtist = titleText = sb5.toString();
                        if (hasYear) {
                            final StringBuilder sb6 = new StringBuilder();
                            sb6.append(titleWithArtist);
                            sb6.append(", ");
                            sb6.append(year);
                            titleText = sb6.toString();
                        }
                    }
                    else if (hasYear) {
                        final StringBuilder sb7 = new StringBuilder();
                        sb7.append(titleText);
                        sb7.append(year);
                        titleText = sb7.toString();
                    }
                    final StringBuilder sb8 = new StringBuilder();
                    sb8.append(titleText);
                    sb8.append(")");
                    titleText = sb8.toString();
                }
                shareText = titleText;
                // Shareable items get their uri appended after a space; the space is skipped when
                // the title text is empty.
                if (item.isShareable()) {
                    if (titleText.length() > 0) {
                        final StringBuilder sb9 = new StringBuilder();
                        sb9.append(titleText);
                        sb9.append(" ");
                        titleText = sb9.toString();
                    }
                    final StringBuilder sb10 = new StringBuilder();
                    sb10.append(titleText);
                    sb10.append(item.uri);
                    shareText = sb10.toString();
                }
            }
            else {
                final String url;
                // A null or empty uri gives an empty inner text.
                shareText = ((url = item.uri) == null || url.length() <= 0) ? "" : item.uri;
            }
        }
        else {
            shareText = "";
        }
        // Every path ends here, so even an empty inner text comes back wrapped in the listening_to
        // string and the result is never the raw title.
        return this.getString(R.string.listening_to, new Object[]{shareText});
    }

    /**
     * Continues a sound request once WRITE_SETTINGS is granted or not needed. It records the
     * request, then either asks for WRITE_EXTERNAL_STORAGE, with a rationale dialog first when
     * Android suggests one, or, if storage is already granted, maps the group code to a sound type
     * and calls setAsSound. Permission answers come back in onRequestPermissionsResult with the
     * group code as request code.
     */
    private void onAudioTypeChosen(final int pendingPermissionRequest, final int pendingPermissionType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionType = pendingPermissionType;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while storage writing is not
        // yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale is offered after an earlier denial. OK (which == -1, BUTTON_POSITIVE)
            // asks again; Cancel (-2) or dismissing the dialog clears the pending request so no
            // later result acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio437296.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio437296.this.pendingPermissionRequest);
                                return;
                            }
                            case -2:
                            default: {
                                Audio437296.this.pendingPermissionRequest = -1;
                                Audio437296.this.pendingPermissionType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio437296.this.pendingPermissionRequest = -1;
                        Audio437296.this.pendingPermissionType = -1;
                    }
                });
            }
            else {
                // No rationale needed, so the request goes straight out, using the group code as
                // request code so onRequestPermissionsResult can map it back.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
            }
        }
        else {
            // Group codes and RingtoneManager types differ only for the alarm: group 3 with index
            // 5 calls setAsSound(5, 4), while groups 1 and 2 pass through as 1 and 2.
            switch (pendingPermissionRequest) {
                case 2: {
                    this.setAsSound(pendingPermissionType, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingPermissionType, 4);
                    break;
                }
                case 1: {
                    this.setAsSound(pendingPermissionType, 1);
                    break;
                }
            }
            // The request is finished here whether or not the group code matched a case.
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds handed to the manager. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The load itself runs in the manager service; this only sends the JSON file name and the
        // max age, and the outcome arrives as a broadcast.
        final Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.action.LOAD", null, this, Audio437296_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437296_playlist.json");
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void populateTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        String shoutcast;
        // Metadata identical by reference to TrackMetadata.empty() counts as none; showTrackInfo
        // receives exactly that for a stream whose metadata fetch was skipped.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line: item Radio with
            // song X gives "Radio", two line separators, then "X".
            this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle()
                    : audioItem.title;
            // Five lines built from string resources: status (online when the online field is
            // non-zero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each followed by a line separator except the last.
            shoutcast = new StringBuilder()
                    .append(this.getString(trackMetadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackMetadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackMetadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackMetadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Stream metadata has no artist, album or year, so these are emptied and onPrepareDialog
        // hides their sections; otherwise values from an earlier file's tags would remain on
        // screen.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // Fetch state is cleared first, so a cancel on the progress dialog no longer finds a task
        // to cancel.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            // Posted to the UI handler because the caller can be a background task's listener; the
            // progress dialog is removed before the info dialog is shown.
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio437296.this.removeDialog(3);
                    Audio437296.this.populateTrackInfo(audioItem, trackMetadata);
                    // Each newly shown track starts scrolled to the top.
                    Audio437296.this.trackInfoScrollY = 0;
                    Audio437296.this.showingTrackInfo = true;
                    Audio437296.this.showDialog(2);
                    Audio437296.this.isNewMetadata(audioItem.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton;
        // The indicator can be missing from the layout, in which case nothing changes.
        if ((shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            int color;
            // SEQUENTIAL draws the shuffle icon in the muted accent color; SHUFFLE keeps the
            // current drawable and tints it with the primary color; any other value resets to the
            // accent look and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // The local playlist is reshuffled every time SHUFFLE is chosen; choosing SEQUENTIAL only
        // changes the mode field.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }
        else {
            currentPlaylist = null;
        }
        // The service's playlist is compared after the local shuffle and shuffled itself only when
        // its order differs from the local one, so an order that already matches is left as is.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !currentPlaylist.hasSameOrder(this.playlist))) {
                currentPlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE as the enum name; commit writes it before returning, and
        // getShuffleMode reads it back with valueOf.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null and show no toast; the indicator buttons pass a message
        // naming the new state.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatView;
        // OFF uses the plain repeat icon in accent color, ONE_TRACK the repeat-one icon in
        // primary, ALL_TRACKS the plain icon in primary.
        if ((repeatView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This theme-color filter is replaced by the SRC_IN filter set after the
                    // switch, because an ImageView holds only one color filter, so primaryColor is
                    // what shows.
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The mode goes to the service and the local playlist, and is persisted under REPEAT_MODE
        // the same way the shuffle mode is.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, so callers tell them apart by which (-1 positive, -2
        // negative); back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayButtons(final boolean playing) {
        int showPause;
        // Pause is offered only when the caller says playback is running and the service is
        // playing this playlist; playback of another playlist shows the play button here.
        if (!playing || !this.isPlayingCurrentPlaylist()) {
            showPause = 0;
        }
        else {
            showPause = 1;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                // 8 is View.GONE, so the hidden button takes no space and the other fills its
                // slot; 0 is View.VISIBLE.
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private boolean cachedFileExists(final String path) {
        // False without a bound cache service or for a null or empty name; otherwise checks
        // whether a file exists at the path the service builds for the name.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    private boolean isNewMetadata(final String url) {
        // A null url is never new; any url differing from the last recorded one is, so only the
        // stream recorded in lastMetadataHtml skips its metadata fetch.
        return url != null && !url.equals(this.lastMetadataHtml);
    }

    /**
     * Used when WRITE_SETTINGS is missing on API 23 and up: stores the pending request, then
     * offers to open the system screen where the user grants it for this package.
     */
    private void requestSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionType = pendingPermissionType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        // OK opens MANAGE_WRITE_SETTINGS for this package with request code 50;
                        // onActivityResult then rechecks canWriteSettings and resumes
                        // onAudioTypeChosen with the stored values.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        Audio437296.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Audio437296.this.pendingPermissionRequest = -1;
                        Audio437296.this.pendingPermissionType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio437296.this.pendingPermissionRequest = -1;
                Audio437296.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * Reconciles the player with a freshly loaded playlist before handing it over. If the service
     * plays a different playlist this returns without touching the service. If it plays this
     * playlist as a separate instance, the loaded copy takes over the current index: the service's
     * own index if it still points at the playing item, otherwise found by searching for the item
     * and then for its uri.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Called ahead of the comparisons below.
                Playlist.prepare();
                // An equal playlist needs no index remapping; only the playback state is copied.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still names the item being
                    // played: index 3 pointing at a different item falls back to searching the
                    // loaded list.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            // When the item itself is not found, its uri is tried, so a re-created
                            // item with the same uri still matches.
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the loaded playlist's own current index
                    // untouched.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list draws the right state for the
                // current row.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, which then simply receives the loaded
            // one with start index 0.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * textColor == -1 means derive the primary color from the toolbar theme's contrast color. If the theme
     * attribute is missing, the previous primaryColor stays. The accent is the theme colors
     * blended with the primary, or the primary itself without a theme. onCreate passes -1;
     * onToolbarSwatchReady may later pass a concrete color.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                this.primaryColor = textColor;
            }
        }
        else {
            this.primaryColor = textColor;
        }
        // The accent falls back to the primary color when there is no toolbar theme, so active and
        // inactive indicators then look the same.
        this.accentColor = this.primaryColor;
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), this.primaryColor);
        }
        // Transport buttons, title and both times take the primary color; shuffle and repeat start
        // in accent, the look updateShuffleIcon and updateRepeatIcon give their off states.
        final ImageView playView;
        if ((playView = (ImageView)this.findViewById(R.id.play)) != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView;
        if ((pauseView = (ImageView)this.findViewById(R.id.pause)) != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView;
        if ((titleView = (TextView)this.findViewById(R.id.track_title)) != null) {
            titleView.setTextColor(this.primaryColor);
        }
        final TextView timeCurrentView;
        if ((timeCurrentView = (TextView)this.findViewById(R.id.time_current)) != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        final ImageView prevView;
        if ((prevView = (ImageView)this.findViewById(R.id.prev)) != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView;
        if ((nextView = (ImageView)this.findViewById(R.id.next)) != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView;
        if ((shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView;
        if ((repeatView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView;
        if ((timeTotalView = (TextView)this.findViewById(R.id.time_total)) != null) {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * trackIndex is the playlist index and soundType a RingtoneManager type (1 ringtone, 2 notification, 4 alarm).
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a telephony radio. SetRingtoneService does the rest.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot be stored as a sound; the message names the requested
                    // kind through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist folder and the type go to SetRingtoneService,
                        // which reports back with RINGTONE_SET or ERROR broadcasts received by
                        // SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor first, then starts playback only if the adapter has an item at trackIndex and
     * the service is connected. trackTitleView is cleared so it is looked up again later.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The adapter lookup doubles as a bounds check: an index with no row plays nothing,
        // although the local cursor was already moved above.
        if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The service gets our playlist first, then a play intent carrying the index as
            // TRACK_INDEX.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            // When unbound, binds with the same intent and returns; onServiceConnected then runs
            // updatePlayerUi, so calling it here would only show stale state.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Builds the lowercase string "audio_event" on each call.
        final StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Maps RingtoneManager types to display names: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value, for example the group code 3, throws IllegalArgumentException, so
     * callers must pass the mapped type.
     */
    private String getSoundTypeName(final int soundType) {
        int nameId = 0;
        switch (soundType) {
            default: {
                final StringBuilder sb = new StringBuilder();
                sb.append("Invalid type: ");
                sb.append(soundType);
                throw new IllegalArgumentException(sb.toString());
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
        }
        return this.getString(nameId);
    }

    private void setTrackTitle(final String statusText) {
        // statusText is stored before the view lookup, so it is kept even when the title view is
        // missing and is saved in onSaveInstanceState.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void expandPlaylist() {
        // Unlike the non-expandable path in onCreate, no fromResources call is made on this
        // expander; the resource array ids travel in the intent instead, and the result comes back
        // as PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio437296_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio437296/playlist_862328_245788_437296";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        // The built playlist is published through the manager's static setter before the intent is
        // sent, so it is already in place when the service handles EXPAND.
        Audio437296_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437296_track_files);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437296_track_titles);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437296_track_descriptions);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437296_track_types);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437296_playlist.json");
        // SAVE_AFTER_EXPANDING is set, and the file name is the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh spinner; it collapses on PLAYLIST_EXPANDED, on an ERROR_EXPANDING
        // status, or in onStop.
        this.showRefreshing();
    }

    private void refreshList() {
        // Does nothing before onCreate has found the list view.
        if (this.recyclerView == null) {
            return;
        }
        // The first call installs the adapter with this row layout; later calls only swap the
        // playlist into the existing adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio437296));
        }
        else {
            final PlaylistAdapter playlistAdapter;
            if ((playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter()) != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences;
        // Restores the list position that savePlaybackState stored under listIndex, or 0 when none
        // was saved.
        if ((preferences = this.getPreferences(0)) != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the playlist and the service; until then the request waits and
        // onServiceConnected handles it.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on some other playlist, so
                // paused playback of this playlist is not restarted: paused here with
                // autoPlayTrack 2 just clears the request.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no pending request there is nothing to start, and needsPlaylistRefresh
                // stays as it is.
                if (!this.needsPlaylistRefresh) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.needsPlaylistRefresh = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in this named file, separate from getPreferences(0), which holds
        // this activity's list position, playback state and current track.
        return this.getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode;
            // while prefs exist the OFF default keeps the result non-null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        // Fallback order when prefs are missing: the local playlist's mode, then the service's,
        // then OFF.
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        // Nothing is saved before onCreate has set up the layout manager.
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when a single row is taller than the
            // list, so 0 is stored instead.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences;
            if ((preferences = this.getPreferences(0)) != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // Playback state and current index are stored only when a playlist exists;
                        // commit writes them before onPause returns.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Central check for whether the service is playing this activity's playlist; the broadcast
        // receiver, the play and pause buttons, prev and next, and seek bar drags all depend on
        // it.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 WRITE_SETTINGS is granted at install time, so no runtime check is needed.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager;
        // A missing TelephonyManager counts as having a radio; otherwise PHONE_TYPE_NONE (0) means
        // no radio, as on a Wi-Fi-only tablet. "phone" is Context.TELEPHONY_SERVICE.
        return (telephonyManager = (TelephonyManager)this.getSystemService("phone")) == null || telephonyManager.getPhoneType() != 0;
    }

    private void showRefreshing() {
        // If the menu item is not built yet, the request is remembered in refreshPending and
        // onCreateOptionsMenu shows the spinner later.
        boolean refreshPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshPending = false;
        }
        this.refreshPending = refreshPending;
    }

    private void resetProgress() {
        // Used on Stopped: zeroes the bar and the elapsed-time label but leaves the total time as
        // it was.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void hideRefreshing() {
        // Also clears refreshPending, so a later menu rebuild does not bring the spinner back.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    private void updatePlayerUi() {
        // Looked up again on each call because onStop clears the cached seek bar reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service, or while it plays another playlist, the controls show an idle
            // state: disabled bar, zero times, the no_track title and no blinking, and the list is
            // redrawn.
            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter;
                if ((adapter = this.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text is applied only when no title is set or it still
                // reads no_track, so an error message or blank set by the receiver is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                this.setCurrentTimeText(positionText);
                final int duration = this.audioService.getDuration();
                String durationText;
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                }
                else {
                    durationText = "0:00";
                }
                this.setTotalTimeText(durationText);
                // Starts the one-second progress loop only for active playback.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                // Bound to this playlist but with no track loaded yet: bar enabled at 0.
                this.seekBar.setProgress(0);
            }
            // Re-set on every refresh. Only user drags act; the service seeks only when it plays
            // this playlist, although the elapsed-time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio437296.this.audioService != null) {
                        if (Audio437296.this.isPlayingCurrentPlaylist()) {
                            Audio437296.this.audioService.seekTo(progress);
                        }
                        Audio437296.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.action.SAVE", null, this, Audio437296_PlaylistManager.class);
        intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437296_playlist.json");
        Audio437296_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        // BlinkTimer does the ticking; this only starts it.
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The timer is stopped only when the time view exists, and the view is forced VISIBLE so a
        // stop during the hidden phase does not leave the time blank.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Entries are added only for a valid row. Each uses the row position as item id and a
        // group id that onContextItemSelected switches on: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item;
            if ((item = this.playlist.getItem(position)) != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header instead of its title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires a telephony radio, matching the check in setAsSound.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio437296_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio437296.parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code that requestSettingsPermission uses for the system WRITE_SETTINGS
        // screen.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // The user may come back without granting; then the pending request is dropped
                // instead of resumed.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.onAudioTypeChosen(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }
        // super runs for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    switch (repeatMode) {
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                    }
                    break;
                }
                case R.id.prev: {
                    // If the service plays this playlist, the service moves back a track.
                    // Otherwise only the local cursor moves and the list is redrawn to mark the
                    // new row, without starting playback.
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter;
                        if ((adapter = this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                case R.id.next: {
                    // Same split as prev; the local move uses advance with the MANUAL reason.
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter;
                        if ((adapter = this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                case R.id.stop: {
                    // Stop and pause act on whatever the service is playing, without the
                    // current-playlist check.
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case R.id.play: {
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 without a playlist; PLAYER_TYPE 0 is the same value onStart binds with.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        final Intent intent;
                        (intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass())).putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId;
        // An item id of -1 and any group not listed here go to the superclass; handled groups
        // return true even when a guard skips the action.
        if ((itemId = menuItem.getItemId()) != -1) {
            final int groupId;
            switch (groupId = menuItem.getGroupId()) {
                // Groups 1 to 3 first need WRITE_SETTINGS, granted through the system screen on
                // API 23 and up, and then storage permission inside onAudioTypeChosen; the item id
                // is the playlist index.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.onAudioTypeChosen(1, itemId);
                            break;
                        }
                        this.requestSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.onAudioTypeChosen(2, itemId);
                            break;
                        }
                        this.requestSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.onAudioTypeChosen(3, itemId);
                            break;
                        }
                        this.requestSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                }
                case 4: {
                    // Share text comes from getNowPlayingText; an empty result falls back to
                    // listening_to with the app name. Missing playlist or item shows an error
                    // toast and sends nothing.
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item;
                            if ((item = this.playlist.getItem(itemId)) != null) {
                                String nowPlayingText;
                                if ((nowPlayingText = this.getNowPlayingText(item)).length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, new Object[] { AppNameResolver.getAppName(this, this.iconResource) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    // Track info: remembers the item and opens the progress dialog, whose
                    // onPrepareDialog starts the fetch.
                    if (this.playlist != null) {
                        final AudioItem item;
                        if ((item = this.playlist.getItem(itemId)) != null) {
                            item.type.isLiveStream();
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop (17) and pause (16) act only when this row is the current track of the
                    // playlist the service plays; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 18: {
                    // Group 18 rewinds: the current track seeks to 0, and the cache service's
                    // stored progress for the row is zeroed when it is bound. The list is redrawn
                    // only if something was reset.
                    boolean progressReset = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            progressReset = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter;
                            if ((adapter = this.recyclerView.getAdapter()) != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Group 13 cancels a running download and needs the bound cache service.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item;
                        if ((item = this.playlist.getItem(itemId)) != null) {
                            this.cacheService.cancelDownload(item.uri);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 12: {
                    // Group 12 downloads without playing; only cacheable, non-live items qualify.
                    if (this.playlist != null) {
                        final AudioItem item;
                        if ((item = this.playlist.getItem(itemId)) != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri);
                                break;
                            }
                            // Without a bound cache service the request goes out as a DOWNLOAD
                            // intent with AUTOPLAY false.
                            final Intent downloadIntent;
                            (downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 11: {
                    // Group 11 downloads and then plays, with the same item rules as group 12.
                    if (this.playlist != null) {
                        final AudioItem item;
                        if ((item = this.playlist.getItem(itemId)) != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Download, then play. Two PendingIntents are built. One starts
                            // playback of this index once the file is ready; the other reloads the
                            // playlist from its JSON file. Each gets its own request code from
                            // IdGenerator.next(). PendingIntents with the same request code and
                            // an equal intent resolve to the same token, so a reused code could
                            // carry an earlier request's extras.
                            final int nextId = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The play intent also carries the manager's action prefix and a
                            // PendingIntent that sends a LOAD intent for the playlist JSON file.
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437296_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio437296_PlaylistManager.createLoadIntent(this, "Audio437296_playlist.json");
                            playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                            // A null PendingIntent leaves nothing to start playback later, so the
                            // user is told and no download is started.
                            if (playPendingIntent != null) {
                                // A bound cache service gets the call directly; otherwise a
                                // DOWNLOAD intent carries AUTOPLAY true and the PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, playPendingIntent);
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    break;
                                }
                                final Intent downloadIntent;
                                (downloadIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 19: {
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not bound.
                    if (this.playlist != null) {
                        final AudioItem item;
                        if ((item = this.playlist.getItem(itemId)) != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            final Intent deleteIntent;
                            (deleteIntent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class)).putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Acquired in onCreate so onStart can register the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio437296_activity_title);
        final ViewStub viewStub;
        // Inflates the transport controls into the stub; -1 is View.NO_ID, so the inflated view
        // keeps the id from its own layout.
        if ((viewStub = (ViewStub)this.findViewById(R.id.music_controls)) != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Buttons are wired once here; any missing from the layout are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton;
        if ((prevButton = (ImageButton)this.findViewById(R.id.prev)) != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton;
        if ((nextButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton;
        if ((shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton;
        if ((repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // A vertical LinearLayoutManager is kept in a field so savePlaybackState can read, and
        // refreshList restore, the first fully visible row.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.iconResource == -1) {
            this.iconResource = AppNameResolver.resolveId(this);
        }
        boolean fetchingTrackInfo;
        // Restores what onSaveInstanceState wrote; the keys must match there. fetchingTrackInfo
        // records whether a track-info fetch was in progress.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastMetadataHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            fetchingTrackInfo = (this.pendingItem != null);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            fetchingTrackInfo = false;
        }
        final Intent intent;
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay AutoPlayTrack.
        if ((intent = this.getIntent()) != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsPlaylistRefresh = false;
        // While the manager is already loading, no new request is sent and the result arrives by
        // broadcast. Expandability is recomputed only on a fresh start; otherwise it came from the
        // bundle.
        if (Audio437296_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.needsRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437296_track_types, R.array.Audio437296_track_files));
            }
            // An expansion in progress shows the spinner, or defers it until the menu exists.
            if (Audio437296_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio437296_track_types, R.array.Audio437296_track_files);
            if (this.playlistExpandable) {
                this.needsRefreshAction = true;
                // Max age is 0 when track info was showing or being fetched, otherwise 86,400,000
                // ms, which is 24 hours.
                this.loadPlaylist(this.showingTrackInfo ? 0L : (fetchingTrackInfo ? 0L : 86400000L));
            }
            else {
                // A non-expandable playlist is built synchronously from the four string-array
                // resources and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio437296/playlist_862328_245788_437296";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio437296_track_files, R.array.Audio437296_track_titles, R.array.Audio437296_track_descriptions, R.array.Audio437296_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay;
        // "window" is Context.WINDOW_SERVICE.
        if ((defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay()) != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Dialog 2 shows the collected track info; closing it by OK or cancel clears
            // showingTrackInfo, so it is not restored after recreation.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio437296.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio437296.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Dialog 3 is the indeterminate wait during a fetch; cancelling it cancels the running
            // task, clears the pending item and forgets the dialog.
            case 3: {
                final ProgressDialog progressDialog;
                (progressDialog = new ProgressDialog(this)).setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio437296.this.pendingTask != null) {
                            Audio437296.this.pendingTask.cancel(true);
                            Audio437296.this.pendingTask = null;
                            Audio437296.this.pendingItem = null;
                            Audio437296.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater;
        (menuInflater = this.getMenuInflater()).inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the action bar.
        if (this.shareInMenu) {
            final MenuItem item;
            if ((item = menu.findItem(R.id.share)) != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (this.needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshing();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass's three-argument onCreateOptionsMenu with the inflater
        // already used.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch; the blink timer is stopped so it no longer toggles the view.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final MenuItem selectedItem = item;
        final int itemId = selectedItem.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.share: {
                // Prefers the service's now-playing text when it has a track, wrapped in
                // listening_to and followed by the uri for shareable items; next the local current
                // item; failing both, listening_to with the app name.
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    title = this.audioService.getNowPlayingText();
                    if (title == null || title.length() <= 0 || title.equals(this.getString(R.string.no_track))) {
                        title = "";
                    }
                    else {
                        title = this.getString(R.string.listening_to, new Object[] { title });
                    }
                    final AudioItem currentItem;
                    if ((currentItem = this.audioService.getCurrentItem()) != null && currentItem.isShareable()) {
                        if (title.length() > 0) {
                            final StringBuilder sb = new StringBuilder();
                            sb.append(title);
                            sb.append(" ");
                            title = sb.toString();
                        }
                        final StringBuilder sb2 = new StringBuilder();
                        sb2.append(title);
                        sb2.append(currentItem.uri);
                        title = sb2.toString();
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String text;
                if ((text = title).length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] { AppNameResolver.getAppName(this, this.iconResource) });
                }
                final Intent intent;
                (intent = new Intent("android.intent.action.SEND")).setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            // The shuffle items leave handled false, so the superclass also receives them and its
            // result is returned.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh: {
                // Saves list position and playback state before re-expanding the playlist.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        boolean result;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }
        else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshList can restore the list position later;
        // retainingInstance is reset here and set again by onRetainCustomNonConfigurationInstance.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Both managed dialogs do their work here rather than in onCreateDialog, because
        // onPrepareDialog runs on every showDialog while onCreateDialog runs only until
        // removeDialog forgets the id.
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show: each section's heading, divider and text are VISIBLE
        // (0) when its string is non-empty and GONE (8) otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView;
                if ((titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text)) != null) {
                    String text;
                    // An empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(0);
                        final ScrollView scrollView;
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // new text is laid out; ScrollView clamps scrollTo to its content height,
                        // so an earlier call could land short.
                        if ((scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio437296.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts its fetch here, so a managed dialog restored after recreation
            // restarts it with pendingItem from the bundle. With nothing to fetch, removal and an
            // error toast are posted to run after this prepare call.
            if (this.pendingItem == null) {
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio437296.this.removeDialog(3);
                            Toast.makeText(Audio437296.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            else {
                final AudioItem pendingItem = this.pendingItem;
                // A live stream whose uri matches lastMetadataHtml skips the fetch and shows the
                // item with empty metadata; other streams start a MetadataFetchTask on their uri.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewMetadata(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        // The listener also records a failing stream in lastMetadataHtml.
                        final MetadataFetchTask.ResultListener metadataListener = new Audio437296_MetadataListener(this, pendingItem);
                        (this.pendingTask = new MetadataFetchTask(metadataListener)).execute(new String[] { pendingItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }
                else {
                    // Files and assets are read for tags instead; the callback posts through
                    // uiHandler so the dialog switch happens on the main thread.
                    this.pendingItem = pendingItem;
                    final TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Without tags the title, album, artist and year are all missing.
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            Audio437296.this.pendingTask = null;
                            Audio437296.this.pendingItem = null;
                            if (Audio437296.this.uiHandler != null) {
                                Audio437296.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio437296.this.removeDialog(3);
                                        // A tag title wins, otherwise the playlist title is used;
                                        // a missing album, artist or year hides its section.
                                        Audio437296.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                        Audio437296.this.trackInfoAlbum = album;
                                        Audio437296.this.trackInfoArtist = artist;
                                        Audio437296.this.trackInfoYear = year;
                                        Audio437296.this.trackInfoShoutcast = "";
                                        Audio437296.this.trackInfoDescription = pendingItem.description;
                                        Audio437296.this.trackInfoScrollY = 0;
                                        Audio437296.this.showingTrackInfo = true;
                                        Audio437296.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened under the playlist folder when one is set: folder music
                    // with uri a.mp3 opens music/a.mp3.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.pendingTask = assetTask;
                        try {
                            final String uri = pendingItem.uri;
                            final String folder;
                            String assetPath;
                            if (this.playlist != null && (folder = this.playlist.folder) != null && !"".equals(folder)) {
                                final StringBuilder sb = new StringBuilder();
                                sb.append(folder);
                                sb.append("/");
                                sb.append(uri);
                                assetPath = sb.toString();
                            }
                            else {
                                assetPath = uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // openFd throws for a missing asset and for one stored compressed in
                            // the package; the fetch is abandoned, the dialog removed and an error
                            // shown.
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio437296.this.removeDialog(3);
                                        Toast.makeText(Audio437296.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items are probed by uri with StreamInfoTask.
                        final StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[] { pendingItem.uri });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem;
        // Checks the submenu entry that matches the stored shuffle mode; the repeat submenu below
        // does the same, defaulting to off.
        if ((shuffleItem = menu.findItem(R.id.shuffle_mode)) != null) {
            final SubMenu shuffleSubMenu;
            if ((shuffleSubMenu = shuffleItem.getSubMenu()) != null) {
                final MenuItem shuffleChoice = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem;
        if ((repeatItem = menu.findItem(R.id.repeat_mode)) != null) {
            final SubMenu repeatSubMenu;
            if ((repeatSubMenu = repeatItem.getSubMenu()) != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 are the context-menu groups from onAudioTypeChosen and map to
        // sound types 1, 2 and 4. An empty grantResults, as when the request is interrupted,
        // counts as denied.
        boolean granted = false;
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }
                if (granted) {
                    this.setAsSound(this.pendingPermissionType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }
                if (granted) {
                    this.setAsSound(this.pendingPermissionType, 4);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }
                if (granted) {
                    this.setAsSound(this.pendingPermissionType, 1);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, granted or not.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are resynced on restart; the manager's stored status picks
        // between expanding again and reloading the saved file with a 24-hour max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio437296_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while configuration-change retention runs; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is parcelled only while a fetch is pending; its presence tells onCreate that a
        // fetch was running.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastMetadataHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll is read from the live view only while dialog 2 is showing; otherwise no scroll
        // value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView;
            if ((scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stays set until onStop, so repeated onStart calls before the connection
        // arrives do not bind twice.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // PLAYER_TYPE 0 matches the value sent with play intents.
            final Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the player and unbound with it in onStop.
            this.bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop has cleared it, so none is
        // registered twice.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter;
            (audioFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED")).addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter;
            (ringtoneFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET")).addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter;
            (playlistFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.PLAYLIST_LOADED")).addAction("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Shows the idle state until the service connects; onServiceConnected refreshes again.
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is busy with another
        // operation.
        if (this.playlistExpandable && !Audio437296_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        // Unbinding also resets bindRequested so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped and the spinner collapsed so the restarted screen looks the
        // views up again and shows no stale progress.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no swatch, and the background is left as it is. textColor is forwarded; -1 there means
        // derive from the theme.
        if (swatchColor != -1) {
            // -1 leaves the controls background unchanged; any other color is stored and painted.
            this.swatchColor = swatchColor;
            final LinearLayout controlsLayout;
            if ((controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls)) != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        // Called for every swatch update, so control colors follow the supplied text color.
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the manager's current playlist,
     * put the stored repeat and shuffle modes over whatever it held, reconcile with the service
     * and redraw. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is given the playlist only when it is bound and either has none or
                // already plays this one; a service playing another playlist keeps it.
                if (Audio437296.this.audioService == null
                        || Audio437296.this.audioService.getPlaylist() != null && !Audio437296.this.audioService.getPlaylist().isSamePlaylist(Audio437296.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio437296.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio437296.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio437296_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio437296.this.playlist = loadedPlaylist;
                    Audio437296.this.playlist.repeatMode = repeatMode;
                    Audio437296.this.playlist.shuffleMode = shuffleMode;
                    Audio437296.this.syncServicePlaylist(Audio437296.this.playlist);
                    Audio437296.this.refreshList();
                    Audio437296.this.updateModeIndicators();
                    // The loaded playlist, now with the stored modes, is written back to the JSON
                    // file.
                    Audio437296.this.savePlaylist();
                    if (updateService) {
                        Audio437296.this.audioService.setPlaylist(Audio437296.this.playlist);
                        Audio437296.this.audioService.startIndex = 0;
                    }
                    Audio437296.this.updatePlayerUi();
                    // Same blink rule as onServiceConnected for a service paused on this playlist.
                    if (Audio437296.this.audioService != null && Audio437296.this.isPlayingCurrentPlaylist()
                            && Audio437296.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio437296.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is built from resources instead, which
                // reports back as EXPANDED.
                Audio437296.this.expandPlaylist();
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio437296.this.audioService == null
                        || Audio437296.this.audioService.getPlaylist() != null && !Audio437296.this.audioService.getPlaylist().isSamePlaylist(Audio437296.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio437296.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio437296.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio437296_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio437296.this.playlist = expandedPlaylist;
                    Audio437296.this.playlist.repeatMode = repeatMode;
                    Audio437296.this.playlist.shuffleMode = shuffleMode;
                    Audio437296.this.syncServicePlaylist(Audio437296.this.playlist);
                    Audio437296.this.refreshList();
                    Audio437296.this.updateModeIndicators();
                    if (updateService) {
                        Audio437296.this.audioService.setPlaylist(Audio437296.this.playlist);
                        Audio437296.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                Audio437296.this.hideRefreshing();
                return;
            }
            if (!"com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bralara.lagu.malaysia.lengkap.Audio437296.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus; valueOf throws for an unknown name.
                final String status = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio437296.this.hideRefreshing();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to the player's local broadcasts, ignoring every one of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio437296.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
                intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);
                // The state arrives as a PlaybackState name; valueOf throws for a null or unknown
                // value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Preparing shows the upcoming title and the pause button, stops blinking
                        // and zeroes the position.
                        if (Audio437296.this.audioService != null) {
                            Audio437296.this.setTrackTitle(Audio437296.this.audioService.getNowPlayingText());
                        }
                        Audio437296.this.updatePlayButtons(true);
                        Audio437296.this.stopBlinking();
                        if (Audio437296.this.seekBar != null) {
                            Audio437296.this.seekBar.setProgress(0);
                        }
                        Audio437296.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the position and blanks a shown title, leaving no_track
                        // in place.
                        Audio437296.this.resetProgress();
                        Audio437296.this.updatePlayButtons(false);
                        Audio437296.this.stopBlinking();
                        if (Audio437296.this.statusText != null && !Audio437296.this.statusText.equals(Audio437296.this.getString(R.string.no_track))) {
                            Audio437296.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // loop.
                        Audio437296.this.updatePlayerUi();
                        Audio437296.this.updatePlayButtons(true);
                        Audio437296.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio437296.this.updatePlayButtons(false);
                        Audio437296.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter;
                // After any state change the list is redrawn so row indicators follow the service.
                if ((adapter = Audio437296.this.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio437296.this.seekBar != null) {
                    // Moves bar and label to the reported position, or 0 when the extra is
                    // missing.
                    final int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);
                    Audio437296.this.seekBar.setProgress(position);
                    Audio437296.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;
                // An empty text shows no_track; a non-empty text arriving while stopped over a
                // shown title blanks the title instead.
                if ((nowPlayingText = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT")) == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio437296.this.getString(R.string.no_track);
                }
                else if (Audio437296.this.audioService != null && Audio437296.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio437296.this.statusText != null && !Audio437296.this.statusText.equals(Audio437296.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio437296.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
                final String errorMessage;
                // ERROR puts the service's message in the title slot when one is supplied.
                if ((errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE")) != null) {
                    Audio437296.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        Audio437296 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Without a playlist and a bound cache service nothing is reconciled and false is
            // returned.
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // keepFiles says whether caching is on; prefetch whether queued items are
                // downloaded right away.
                final boolean keepFiles = CachePreferences.isCacheEnabled();
                final boolean prefetch = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // currentItem is AudioItem.empty() when the service plays another playlist;
                    // every later use also requires isCurrentPlaylist, so no row is then treated
                    // as the playing one.
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isSameTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A downloaded flag survives only while caching is on and the file
                                // exists; with caching off the flag is cleared and the change
                                // recorded.
                                if (cacheItem.downloaded) {
                                    if (!(keepFiles && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded now when prefetch is on and the item
                                // is cacheable and not live.
                                if (prefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameTrack)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged in any other state.
                            if (isCurrentPlaylist && isSameTrack) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no player service only the downloaded-file reconciliation runs, and no
                    // playback states are touched.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (keepFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            // true when any cache entry was written during the run.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // Redraws the list only for a run that was not cancelled and changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter;
                if ((adapter = this.activity.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
